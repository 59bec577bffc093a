// Part of the stand-in for the Obscured media server, written from the Android client's calls
// alone: JSON and request helpers, the server's TLS identity and its LAN discovery answer.
package media.obscured.stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

private val random = SecureRandom()

/** Random lowercase hex of [bytes] bytes (16 gives 32 characters, 32 gives 64). */
fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).hex()

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** A stable 32-hex id for a name, so ids survive a restart. */
fun idOf(name: String): String = sha256(name.encodeToByteArray()).hex().take(32)

/** Builds JSON from Kotlin values: null, strings, numbers, booleans, maps, lists and JsonElements. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("not JSON: $value")
}

fun obj(vararg fields: Pair<String, Any?>): JsonObject = json(fields.toMap()) as JsonObject

/** An error answered as {"code","error"}. */
class Fail(val status: Int, val code: String, message: String) : Exception(message)

/** An answer: bytes, or a byte range of a file. */
class Reply(
    val status: Int,
    val type: String = "application/json",
    val bytes: ByteArray = ByteArray(0),
    val file: File? = null,
    val range: LongRange? = null,
    val headers: Map<String, String> = emptyMap(),
)

fun jsonReply(body: Any?, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, bytes = json(body).toString().encodeToByteArray(), headers = headers)

val okReply get() = jsonReply(mapOf("ok" to true))

/** One HTTP request: path matching, query and JSON body fields. */
class Req(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val text: String = exchange.requestBody.readBytes().decodeToString()
    val body: JsonObject by lazy {
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw Fail(400, "invalid_request", "The body is not a JSON object.") }
    }
    var args: List<String> = emptyList()
        private set

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** True when the method and path match [pattern], where * stands for one path segment kept in [args]. */
    fun on(method: String, pattern: String): Boolean {
        if (method != this.method) return false
        val want = pattern.split('/')
        val have = path.trim('/').split('/')
        if (want.size != have.size || want.indices.any { want[it] != "*" && want[it] != have[it] }) return false
        args = have.filterIndexed { i, _ -> want[i] == "*" }
        return true
    }

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun long(key: String): Long? = (body[key] as? JsonPrimitive)?.longOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun need(key: String): String = str(key) ?: throw Fail(400, "invalid_request", "$key is required.")
    fun needLong(key: String): Long = long(key) ?: throw Fail(400, "invalid_request", "$key is required.")
    fun queryInt(key: String, default: Int): Int = query[key]?.toIntOrNull() ?: default
}

/**
 * The server's identity, kept in the state folder: `server-id` (32 hex) and `identity.pem` (the
 * self-signed certificate and its PKCS#8 key). Deleting only identity.pem gives the same server a
 * new key, which the client must see as a changed identity.
 */
class StandInIdentity(stateDir: File, lanAddress: String) {
    val serverId: String
    private val held: HeldCertificate

    init {
        stateDir.mkdirs()
        val idFile = File(stateDir, "server-id")
        serverId = idFile.takeIf { it.exists() }?.readText()?.trim() ?: randomHex(16).also(idFile::writeText)
        val pem = File(stateDir, "identity.pem")
        held = if (pem.exists()) HeldCertificate.decode(pem.readText()) else HeldCertificate.Builder()
            .commonName("Obscured stand-in $serverId")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName(lanAddress)
            .duration(3650, TimeUnit.DAYS)
            .build()
            .also { pem.writeText(it.certificatePem() + it.privateKeyPkcs8Pem()) }
    }

    private val spki = sha256(held.certificate.publicKey.encoded)
    val identityFingerprint = spki.colonHex()
    val certificateFingerprint = sha256(held.certificate.encoded).colonHex()
    val spkiPin = "sha256/" + Base64.getEncoder().encodeToString(spki)

    fun sslContext() = HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()

    private fun ByteArray.colonHex() = joinToString(":") { "%02X".format(it) }
}

/**
 * Answers LAN discovery: a UDP datagram {"protocol":"obscured-discovery","version":1,"correlationId":…}
 * gets a unicast LanAdvertisement back to its sender. Anything else is ignored.
 */
class DiscoveryResponder(port: Int, private val advertisement: (String) -> JsonObject) {
    private val socket = DatagramSocket(port)
    val port: Int get() = socket.localPort

    fun start() = Thread({
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return@Thread }
            val query = runCatching {
                Json.parseToJsonElement(String(packet.data, 0, packet.length, Charsets.UTF_8)).jsonObject
            }.getOrNull() ?: continue
            val correlation = (query["correlationId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if ((query["protocol"] as? JsonPrimitive)?.content != "obscured-discovery" ||
                (query["version"] as? JsonPrimitive)?.intOrNull != 1 || correlation == null
            ) continue
            val answer = advertisement(correlation).toString().encodeToByteArray()
            runCatching { socket.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }, "stand-in-discovery").apply { isDaemon = true; start() }

    fun stop() = socket.close()
}
