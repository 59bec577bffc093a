// A stand-in for the Obscured media server, written from the Android client's calls alone
// (AuthenticatedServerApi, PinRecovery and the wire classes in data/). It serves a media folder over
// HTTPS with a self-signed certificate it keeps in a state folder; see stubs/README.md.
package media.obscured.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Start settings. [port], [castPort] and [discoveryPort] may be 0 for a free port; a [discoveryPort]
 * of -1 turns LAN discovery off. [castAddress] is the LAN address put into cast stream URLs, and the
 * plain-HTTP cast listener binds to it. [console] reads pairing decisions from stdin.
 */
data class StandInConfig(
    val mediaDir: File,
    val stateDir: File,
    val password: String,
    val port: Int = 0,
    val castAddress: String = "127.0.0.1",
    val castPort: Int = 0,
    val discoveryPort: Int = 38271,
    val friendlyName: String = "Obscured Stand-in",
    val sessionSeconds: Long = 3600,
    val console: Boolean = false,
    val log: (String) -> Unit = { println("[stand-in] $it") },
)

class Progress(var lastPlayed: Long = 0, var position: Long = 0, var duration: Long = 0, var completed: Boolean = false, var revision: Long = 0, var sessionId: String = "")

class Playback(val id: String, val item: MediaItem, val token: String, var heartbeatAt: Long, var active: Boolean = true)

class CastSession(val id: String, val streamToken: String, val item: MediaItem, val created: Map<String, Any?>, var ready: Boolean = false)

class Moments {
    val markers = linkedMapOf<String, MutableMap<String, Any?>>()
    val sessions = linkedMapOf<String, MutableMap<String, Any?>>()
    val skipScenes = linkedMapOf<String, MutableMap<String, Any?>>()
}

class MediaServerStandIn(private val config: StandInConfig) {
    private val lock = Any()
    private val identity = StandInIdentity(config.stateDir, config.castAddress)
    private val auth = StandInAuth(config.password, config.sessionSeconds, config.log)
    private var library = Library(config.mediaDir)
    private val progress = mutableMapOf<String, Progress>()
    private val moments = mutableMapOf<String, Moments>()
    private val playbacks = mutableMapOf<String, Playback>()
    private val casts = mutableMapOf<String, CastSession>()
    private var castSettings = mapOf<String, Any?>("enabled" to false, "consentGranted" to false, "sendRealTitle" to false, "lastReceiver" to "")
    private val commands = mutableMapOf<String, LinkedBlockingQueue<JsonObject>>()
    private var https: HttpsServer? = null
    private var castHttp: HttpServer? = null
    private var discovery: DiscoveryResponder? = null
    private var executor: ExecutorService? = null

    val serverId get() = identity.serverId
    val spkiPin get() = identity.spkiPin
    val identityFingerprint get() = identity.identityFingerprint
    val certificateFingerprint get() = identity.certificateFingerprint
    val port get() = https!!.address.port
    val castPort get() = castHttp!!.address.port
    val discoveryPort get() = discovery?.port ?: -1

    /** Starts the HTTPS API, the cast listener and discovery; returns the bound HTTPS port. */
    fun start(): Int {
        val pool = Executors.newCachedThreadPool().also { executor = it }
        https = HttpsServer.create(InetSocketAddress(config.port), 0).apply {
            httpsConfigurator = HttpsConfigurator(identity.sslContext())
            createContext("/") { serve(it, ::route) }
            setExecutor(pool)
            start()
        }
        castHttp = HttpServer.create(InetSocketAddress(config.castAddress, config.castPort), 0).apply {
            createContext("/") { serve(it, ::castStream) }
            setExecutor(pool)
            start()
        }
        if (config.discoveryPort >= 0) {
            discovery = DiscoveryResponder(config.discoveryPort) { correlationId ->
                obj("protocol" to "obscured-discovery", "version" to 1, "correlationId" to correlationId,
                    "serverId" to serverId, "friendlyName" to config.friendlyName, "port" to port, "apiMajor" to 1)
            }.also { it.start() }
        }
        if (config.console) Thread({ generateSequence(::readLine).forEach(::consoleLine) }, "stand-in-console").apply { isDaemon = true; start() }
        config.log("https://0.0.0.0:$port serverId=$serverId pin=$spkiPin identity=$identityFingerprint")
        config.log("cast streams on http://${config.castAddress}:$castPort, discovery ${if (discoveryPort < 0) "off" else "on udp/$discoveryPort"}, media ${config.mediaDir} (${library.items.size} items)")
        return port
    }

    fun stop() {
        https?.stop(0)
        castHttp?.stop(0)
        discovery?.stop()
        executor?.shutdownNow()
    }

    /** Approves (or denies) a pending headset pairing by user code or pairing id, as the console and admin call do. */
    fun decidePairing(code: String, approve: Boolean = true): Boolean = synchronized(lock) { auth.decide(code, approve) }

    private fun consoleLine(line: String) {
        val (verb, code) = line.trim().split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
        if (verb !in setOf("approve", "deny") || !decidePairing(code, verb == "approve")) config.log("console: use 'approve CODE' or 'deny CODE' for a pending pairing")
    }

    /** Runs one exchange: route, error body, reply (with Range for files) and one log line. */
    private fun serve(exchange: HttpExchange, handler: (Req) -> Reply) {
        val started = System.currentTimeMillis()
        val req = runCatching { Req(exchange) }.getOrNull()
        val reply = try {
            handler(req ?: throw Fail(400, "invalid_request", "Unreadable request."))
        } catch (fail: Fail) {
            jsonReply(mapOf("code" to fail.code, "error" to fail.message), fail.status)
        } catch (error: Exception) {
            jsonReply(mapOf("code" to "internal_error", "error" to error.toString()), 500)
        }
        var sent = 0L
        runCatching {
            val headers = exchange.responseHeaders
            headers.add("X-Obscured-Request-ID", randomHex(8))
            reply.headers.forEach(headers::add)
            val file = reply.file
            val range = reply.range
            if (file != null && range != null) {
                headers.add("Content-Type", reply.type)
                headers.add("Accept-Ranges", "bytes")
                if (reply.status == 206) headers.add("Content-Range", "bytes ${range.first}-${range.last}/${file.length()}")
                sent = range.last - range.first + 1
                if (exchange.requestMethod == "HEAD") {
                    headers.add("Content-Length", sent.toString())
                    exchange.sendResponseHeaders(reply.status, -1)
                    sent = 0
                } else {
                    exchange.sendResponseHeaders(reply.status, if (sent == 0L) -1 else sent)
                    RandomAccessFile(file, "r").use { raf ->
                        raf.seek(range.first)
                        val buffer = ByteArray(64 * 1024)
                        var left = sent
                        while (left > 0) {
                            val n = raf.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                            if (n < 0) break
                            exchange.responseBody.write(buffer, 0, n)
                            left -= n
                        }
                    }
                }
            } else {
                if (reply.status != 204) headers.add("Content-Type", reply.type)
                sent = reply.bytes.size.toLong()
                exchange.sendResponseHeaders(reply.status, if (sent == 0L) -1 else sent)
                exchange.responseBody.write(reply.bytes)
            }
        }
        exchange.close()
        config.log("${exchange.remoteAddress.address.hostAddress} ${exchange.requestMethod} ${exchange.requestURI} ${reply.status} ${sent}B ${System.currentTimeMillis() - started}ms")
    }

    /** The bytes of [file] for a request's Range header: 200 whole, 206 one range, 416 unsatisfiable. */
    private fun fileReply(req: Req, file: File, type: String): Reply {
        val size = file.length()
        val spec = req.header("Range")?.removePrefix("bytes=")?.takeIf { '-' in it && ',' !in it }
            ?: return Reply(200, type, file = file, range = 0 until size)
        val (a, b) = spec.split('-').map { it.trim().toLongOrNull() }
        val range = when {
            a == null && b != null -> maxOf(0, size - b) until size
            a != null -> a..minOf(b ?: (size - 1), size - 1)
            else -> LongRange.EMPTY
        }
        if (range.isEmpty() || range.first >= size) {
            return Reply(416, bytes = ByteArray(0), headers = mapOf("Content-Range" to "bytes */$size"))
        }
        return Reply(206, type, file = file, range = range)
    }

    private fun route(req: Req): Reply {
        if (req.on("GET", "api/v1/media/*/thumbnail") || req.on("GET", "api/v1/media/*/content") ||
            req.on("GET", "api/v1/playback-sessions/*/stream") || req.on("GET", "api/v1/cast/commands")
        ) return synchronized(lock) { auth.session(req) }.let { binary(req, it) }
        return synchronized(lock) { locked(req) }
    }

    /** Routes that send files or wait, run outside the lock once the session is checked. */
    private fun binary(req: Req, session: Session): Reply = when {
        req.path.endsWith("/thumbnail") -> {
            val frame = req.queryInt("frame", 0)
            val file = item(req.args[0]).frames.getOrNull(frame) ?: throw Fail(404, "not_found", "No frame $frame.")
            Reply(200, imageType(file), file.readBytes())
        }
        req.path.endsWith("/content") -> {
            val item = item(req.args[0])
            if (item.isVideo) throw Fail(415, "not_an_image", "This item is a video; play it instead.")
            Reply(200, item.mimeType, item.file.readBytes())
        }
        req.path.endsWith("/stream") -> {
            val playback = synchronized(lock) { playback(req.args[0], session) }
            fileReply(req, playback.item.file, playback.item.mimeType)
        }
        else -> {
            val queue = synchronized(lock) { commands.getOrPut(session.deviceId) { LinkedBlockingQueue() } }
            queue.poll(req.queryInt("waitSeconds", 20).coerceIn(0, 30).toLong(), TimeUnit.SECONDS)?.let { jsonReply(it) } ?: Reply(204)
        }
    }

    private fun locked(req: Req): Reply = with(req) {
        when {
            on("GET", "api/v1/server") -> jsonReply(publicServer())
            on("POST", "api/v1/auth/login") -> auth.login(req)
            on("POST", "api/v1/auth/pairing") -> auth.startPairing(req)
            on("POST", "api/v1/auth/pairing/status") -> auth.pollPairing(req)
            on("POST", "api/v1/auth/refresh") -> auth.refresh(req)
            on("POST", "api/v1/auth/pin-recovery") -> auth.pinRecovery(req)
            on("POST", "api/v1/admin/pairing/approve") || on("POST", "api/v1/admin/pairing/deny") -> {
                if (str("password") != config.password) throw Fail(401, "invalid_credentials", "Wrong password.")
                if (!auth.decide(need("userCode"), path.endsWith("approve"))) throw Fail(404, "not_found", "No such pending pairing.")
                okReply
            }
            !path.startsWith("/api/v1/") -> throw Fail(404, "not_found", "No such route.")
            else -> signedIn(req, auth.session(req))
        }
    }

    private fun signedIn(req: Req, session: Session): Reply = with(req) {
        when {
            on("GET", "api/v1/auth/session") -> auth.validate(session)
            on("POST", "api/v1/auth/logout") -> auth.logout(session)
            on("GET", "api/v1/media") -> {
                val offset = queryInt("offset", 0).coerceAtLeast(0)
                val page = library.items.drop(offset).take(queryInt("limit", 60).coerceIn(1, 100))
                jsonReply(mapOf("items" to page.map { media(it, session) }, "total" to library.items.size))
            }
            on("GET", "api/v1/folders") -> jsonReply(mapOf("items" to library.folderJson()))
            on("GET", "api/v1/playlists") -> jsonReply(mapOf("items" to library.playlists.map { list ->
                mapOf("id" to list.id, "name" to list.name, "items" to list.itemIds.map { media(library.byId.getValue(it), session) },
                    "createdUnixMs" to list.modified, "updatedUnixMs" to list.modified)
            }))
            on("POST", "api/v1/media/*/thumbnail/rebuild") -> {
                item(args[0])
                library = Library(config.mediaDir)
                okReply
            }
            on("GET", "api/v1/media/*/subtitles") -> jsonReply(mapOf("items" to item(args[0]).subtitles.mapIndexed { i, file ->
                val label = file.name.removePrefix(item(args[0]).file.nameWithoutExtension).removeSuffix(".vtt").trim('.')
                mapOf("id" to "$i", "language" to label, "label" to label.ifEmpty { "Subtitles" }, "format" to "vtt",
                    "servedFormat" to "vtt", "available" to true, "forced" to false, "default" to (i == 0))
            }))
            on("POST", "api/v1/playback-sessions") -> {
                val item = item(need("mediaId"))
                if (!item.isVideo) throw Fail(415, "unsupported_media", "Only videos play.")
                val playback = Playback(randomHex(16), item, session.token, System.currentTimeMillis())
                playbacks[playback.id] = playback
                jsonReply(mapOf("playbackId" to playback.id, "streamPath" to "/api/v1/playback-sessions/${playback.id}/stream", "mimeType" to item.mimeType))
            }
            on("GET", "api/v1/playback-sessions/*/subtitles/*") -> {
                val file = playback(args[0], session).item.subtitles.getOrNull(args[1].toIntOrNull() ?: -1)
                    ?: throw Fail(404, "not_found", "No such subtitle track.")
                Reply(200, "text/vtt; charset=utf-8", file.readBytes())
            }
            on("POST", "api/v1/playback-sessions/*/heartbeat") -> {
                playback(args[0], session).apply { heartbeatAt = System.currentTimeMillis(); active = bool("active") ?: true }
                okReply
            }
            on("DELETE", "api/v1/playback-sessions/*") -> {
                playbacks.remove(playback(args[0], session).id)
                okReply
            }
            on("POST", "api/v1/media/*/playback/start") -> {
                val state = progress.getOrPut(item(args[0]).id) { Progress() }
                if (bool("startFromBeginning") == true) state.apply { position = 0; completed = false }
                state.sessionId = randomHex(16)
                state.lastPlayed = System.currentTimeMillis()
                state.revision++
                jsonReply(checkpoint(state))
            }
            on("POST", "api/v1/media/*/playback/checkpoint") -> {
                val state = progress[item(args[0]).id] ?: throw Fail(409, "playback_not_started", "Start playback history first.")
                if (need("sessionId") != state.sessionId) throw Fail(409, "stale_session", "Another playback took over this item.")
                if (needLong("revision") < state.revision) throw Fail(409, "stale_revision", "A newer checkpoint exists.")
                state.completed = bool("completed") == true || str("reason") == "completed"
                state.position = if (state.completed) 0 else needLong("positionMs").coerceAtLeast(0)
                state.duration = long("durationMs") ?: state.duration
                state.lastPlayed = System.currentTimeMillis()
                state.revision = maxOf(state.revision, needLong("revision")) + 1
                jsonReply(checkpoint(state))
            }
            on("GET", "api/v1/media/*/moments") -> moments(args[0]).let {
                jsonReply(mapOf("markers" to it.markers.values, "sessions" to it.sessions.values, "skipScenes" to it.skipScenes.values))
            }
            on("POST", "api/v1/media/*/markers") -> moment(moments(args[0]).markers, args[0], "positionMs" to position("positionMs"), "name" to (str("name") ?: ""))
            on("POST", "api/v1/media/*/saved-sessions") -> moment(moments(args[0]).sessions, args[0], "name" to (str("name") ?: ""),
                "positionMs" to position("positionMs"), "durationMs" to (long("durationMs") ?: 0))
            on("POST", "api/v1/media/*/skip-scenes") -> moment(moments(args[0]).skipScenes, args[0], *scene())
            on("PATCH", "api/v1/media/*/markers/*") -> change(moments(args[0]).markers, args[1], "name" to need("name"))
            on("PATCH", "api/v1/media/*/saved-sessions/*") -> change(moments(args[0]).sessions, args[1], "name" to need("name"))
            on("PATCH", "api/v1/media/*/skip-scenes/*") -> change(moments(args[0]).skipScenes, args[1], *scene())
            on("DELETE", "api/v1/media/*/markers/*") -> remove(moments(args[0]).markers, args[1])
            on("DELETE", "api/v1/media/*/saved-sessions/*") -> remove(moments(args[0]).sessions, args[1])
            on("DELETE", "api/v1/media/*/skip-scenes/*") -> remove(moments(args[0]).skipScenes, args[1])
            on("GET", "api/v1/cast/settings") -> jsonReply(castSettings)
            on("POST", "api/v1/cast/settings") -> {
                castSettings = mapOf("enabled" to (bool("enabled") ?: false), "consentGranted" to (bool("consentGranted") ?: false),
                    "sendRealTitle" to (bool("sendRealTitle") ?: false), "lastReceiver" to (str("lastReceiver") ?: ""))
                jsonReply(castSettings)
            }
            on("POST", "api/v1/cast/sessions") -> createCast(req, session)
            on("DELETE", "api/v1/cast/sessions/*") -> {
                casts.remove(args[0]) ?: throw Fail(404, "not_found", "No such cast session.")
                okReply
            }
            on("GET", "api/v1/cast/receivers") -> jsonReply(mapOf("items" to receivers(session).map {
                mapOf("id" to it.deviceId, "name" to it.deviceName, "deviceType" to it.clientType, "security" to "tls_pinned_session")
            }))
            on("POST", "api/v1/cast/play") -> {
                val receiver = need("receiverId")
                if (receivers(session).none { it.deviceId == receiver }) throw Fail(404, "not_found", "No such receiver.")
                val command = obj("assetId" to item(need("assetId")).id, "positionMs" to (long("positionMs") ?: 0).coerceAtLeast(0))
                commands.getOrPut(receiver) { LinkedBlockingQueue() }.put(command)
                okReply
            }
            else -> throw Fail(404, "not_found", "No such route.")
        }
    }

    private fun publicServer() = mapOf(
        "apiMajor" to 1, "serverId" to serverId, "friendlyName" to config.friendlyName,
        "serverIdentityFingerprint" to identityFingerprint, "currentCertificateFingerprint" to certificateFingerprint,
        "state" to "ready", "productVersion" to "0.1.0-standin", "minimumClientVersion" to "0.0.0",
        "capabilities" to listOf("directPlay", "remoteMutation", "casting", "savedMoments", "skipScenes", "thumbnailFrames",
            "subtitles", "images", "playlists").associateWith { true } + mapOf("transcoding" to false, "sharedVault" to false),
        "sharedVaultStatus" to mapOf("acceptingDevice" to false, "expiresUnixMs" to 0, "protocol" to ""),
        "tlsHelp" to "Self-signed certificate; pin $spkiPin",
    )

    private fun item(id: String) = library.byId[id] ?: throw Fail(404, "not_found", "No such media.")

    private fun imageType(file: File) = if (file.extension.lowercase() == "png") "image/png" else "image/jpeg"

    /** A playback of this session's token, dropped after five minutes without a heartbeat. */
    private fun playback(id: String, session: Session): Playback {
        val playback = playbacks[id]?.takeIf { it.token == session.token } ?: throw Fail(404, "not_found", "No such playback.")
        if (System.currentTimeMillis() - playback.heartbeatAt > 300_000) {
            playbacks.remove(id)
            throw Fail(404, "not_found", "The playback ended without heartbeats.")
        }
        return playback
    }

    /** RemoteMedia; directPlay follows the session's decodeCapabilities containers when it sent any. */
    private fun media(item: MediaItem, session: Session): Map<String, Any?> {
        val state = progress[item.id] ?: Progress()
        val containers = ((session.capabilities as? JsonObject)?.get("containers") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }.orEmpty()
        val direct = !item.isVideo || containers.isEmpty() || item.ext in containers || (item.ext == "m4v" && "mp4" in containers)
        return mapOf(
            "id" to item.id, "name" to item.file.name, "mimeType" to item.mimeType, "mediaType" to if (item.isVideo) "video" else "image",
            "mediaFormat" to item.ext, "title" to item.file.nameWithoutExtension, "container" to if (item.isVideo) item.ext else "",
            "size" to item.file.length(), "available" to true, "directPlay" to direct,
            "unsupportedReason" to if (direct) "" else "This device cannot play .${item.ext} files.",
            "playlists" to library.playlists.filter { item.id in it.itemIds }.map { it.name },
            "hasThumbnail" to (item.frames.firstOrNull() != null), "lastPlayedUnixMs" to state.lastPlayed,
            "resumePositionMs" to state.position, "completed" to state.completed, "playbackRevision" to state.revision,
            "contentIdentity" to idOf("${item.rel}|${item.file.length()}|${item.file.lastModified()}"),
        )
    }

    private fun checkpoint(state: Progress) = mapOf(
        "lastPlayedUnixMs" to state.lastPlayed, "resumePositionMs" to state.position, "durationMs" to state.duration,
        "completed" to state.completed, "revision" to state.revision, "sessionId" to state.sessionId,
    )

    private fun moments(mediaId: String) = moments.getOrPut(item(mediaId).id) { Moments() }

    private fun Req.position(key: String) = needLong(key).also { if (it < 0) throw Fail(400, "invalid_request", "$key must not be negative.") }

    private fun Req.scene(): Array<Pair<String, Any?>> {
        val start = position("startMs")
        val end = needLong("endMs")
        if (end <= start) throw Fail(400, "invalid_request", "endMs must be after startMs.")
        return arrayOf("name" to need("name"), "startMs" to start, "endMs" to end, "enabled" to (bool("enabled") ?: true))
    }

    private fun moment(into: MutableMap<String, MutableMap<String, Any?>>, mediaId: String, vararg fields: Pair<String, Any?>): Reply {
        val now = System.currentTimeMillis()
        val entry = mutableMapOf<String, Any?>("id" to randomHex(16), "assetId" to mediaId, *fields, "createdUnixMs" to now, "updatedUnixMs" to now)
        into[entry["id"] as String] = entry
        return jsonReply(entry)
    }

    private fun change(map: MutableMap<String, MutableMap<String, Any?>>, id: String, vararg fields: Pair<String, Any?>): Reply {
        val entry = map[id] ?: throw Fail(404, "not_found", "No such entry.")
        entry.putAll(fields)
        entry["updatedUnixMs"] = System.currentTimeMillis()
        return jsonReply(entry)
    }

    private fun remove(map: MutableMap<String, MutableMap<String, Any?>>, id: String): Reply {
        map.remove(id) ?: throw Fail(404, "not_found", "No such entry.")
        return okReply
    }

    /** The stand-in's own secure receivers: other devices signed in as TV clients. */
    private fun receivers(session: Session) = auth.sessions.values
        .filter { it.clientType == "tv" && it.expiresAt > System.currentTimeMillis() && it.deviceId != session.deviceId }
        .distinctBy { it.deviceId }

    /**
     * A cast session: the first POST of a client request id answers 202 cast_preparation_pending, the
     * next identical one the BasicCastCreated with a plain-HTTP stream URL on the cast address.
     */
    private fun createCast(req: Req, session: Session): Reply {
        if (castSettings["enabled"] != true || castSettings["consentGranted"] != true) {
            throw Fail(403, "cast_consent_required", "Enable casting and accept plain-HTTP streaming first.")
        }
        val item = item(req.need("mediaId"))
        if (!item.isVideo) throw Fail(415, "unsupported_cast_media", "Only videos can be cast.")
        val receiverIp = req.need("receiverIp")
        val key = idOf("${session.token}|${req.header("X-Obscured-Client-Request-ID") ?: ""}|${item.id}|$receiverIp")
        casts.values.firstOrNull { it.created["requestKey"] == key }?.let { cast ->
            val headers = mapOf("X-Obscured-Cast-Session-ID" to cast.id)
            if (!cast.ready) return jsonReply(mapOf("code" to "cast_preparation_pending", "error" to "Preparing the cast."), 202, headers)
            return jsonReply(cast.created - "requestKey", headers = headers)
        }
        val id = randomHex(16)
        val token = randomHex(32)
        val size = item.file.length()
        val created = mapOf(
            "requestKey" to key, "id" to id, "streamUrl" to "http://${config.castAddress}:$castPort/cast/$token/video.${item.ext}",
            "mimeType" to item.mimeType, "size" to size, "title" to if (req.bool("sendRealTitle") == true) item.file.nameWithoutExtension else "Video",
            "compatible" to (item.ext in setOf("mp4", "m4v", "mov")), "seekable" to true, "castAttemptId" to (req.str("castAttemptId") ?: ""),
            "representationId" to item.id, "representation" to mapOf("representationId" to item.id, "container" to item.ext,
                "mimeType" to item.mimeType, "contentLength" to size, "receiverProfile" to (req.str("targetClass") ?: "")),
            "expiresUnixMs" to System.currentTimeMillis() + 4 * 3_600_000L,
        )
        val cast = CastSession(id, token, item, created)
        casts[id] = cast
        cast.ready = true
        return jsonReply(mapOf("code" to "cast_preparation_pending", "error" to "Preparing the cast."), 202, mapOf("X-Obscured-Cast-Session-ID" to id))
    }

    /** The plain-HTTP cast listener: GET or HEAD /cast/{64 hex}/video.{ext}, 404 once revoked or expired. */
    private fun castStream(req: Req): Reply {
        if (req.method != "GET" && req.method != "HEAD") throw Fail(405, "method_not_allowed", "GET or HEAD only.")
        val parts = req.path.trim('/').split('/')
        val cast = synchronized(lock) { casts.values.firstOrNull { it.streamToken == parts.getOrNull(1) } }
            ?.takeIf { parts.size == 3 && parts[0] == "cast" && parts[2] == "video.${it.item.ext}" && (it.created["expiresUnixMs"] as Long) > System.currentTimeMillis() }
            ?: throw Fail(404, "not_found", "No such cast stream.")
        return fileReply(req, cast.item.file, cast.item.mimeType)
    }
}

/**
 * `--port N --password P --media DIR [--state DIR] [--cast-address IP] [--cast-port N] [--discovery-port N]
 * [--name S] [--session-seconds N]`.
 * An empty or missing media folder is filled with the sample media first.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    fun option(name: String) = options[name] ?: error("missing --$name")
    val media = File(option("media"))
    if (!media.isDirectory || media.list().isNullOrEmpty()) writeSampleMedia(media)
    MediaServerStandIn(StandInConfig(
        mediaDir = media, stateDir = File(options["state"] ?: "target/standin-state"), password = option("password"),
        port = option("port").toInt(), castAddress = options["cast-address"] ?: "127.0.0.1",
        castPort = options["cast-port"]?.toInt() ?: 0, discoveryPort = options["discovery-port"]?.toInt() ?: 38271,
        friendlyName = options["name"] ?: "Obscured Stand-in", sessionSeconds = options["session-seconds"]?.toLong() ?: 3600, console = true,
    )).start()
    Thread.currentThread().join()
}
