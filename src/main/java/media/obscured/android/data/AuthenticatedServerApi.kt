/*
 * Wraps the authenticated HTTP API of one media server: it signs in by password, pairing, trusted
 * reconnect or PIN recovery, keeps the resulting bearer token and session identity, and sends
 * catalogue, playback, marker and cast calls with that token. Most calls are built by
 * authorizedRequest and sent through executeJson, which runs on Dispatchers.IO, reads at most 256
 * KiB, turns failures into ApiException or AuthenticationExpiredException, and decodes JSON.
 * executeJson, thumbnail and image clear the session on a 401 from a protected route. An
 * interceptor on the shared client writes every request that carries an Authorization header to
 * DiagnosticsStore, and records server 401s in lastAuthenticationFailure.
 */
package media.obscured.android.data

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Holds one session at a time for one ServerEndpoint. Session state lives in accessToken,
 * sessionDeviceId, sessionLibraryScope, sessionActivityLease and firstProtectedRequestPending.
 * establishSession sets all of them together and clearSession resets all of them, so callers
 * should not assume any one of them is set without the others. authenticationTimeoutMillis applies
 * only to sign-in routes, and proxy is passed straight to secureServerClient.
 */
class AuthenticatedServerApi(
    val endpoint: ServerEndpoint,
    internal val diagnostics: DiagnosticsStore,
    internal val authenticationTimeoutMillis: Long = 12_000L,
    private val proxy: Proxy? = null,
) {
    /**
     * Null means there is no usable session. It is read from interceptor threads, IO coroutines
     * and OkHttp callback threads, which is why it is volatile. currentAccessToken turns a null
     * here into AuthenticationExpiredException.
     */
    @Volatile
    private var accessToken: String? = null

    /**
     * Tracks how long the session may be treated as active. establishSession starts it from
     * expiresInSeconds, successful protected responses refresh it, and clearSession ends it.
     * authenticationStateEvidence reads it for diagnostics.
     */
    internal val sessionActivityLease = SessionActivityLease()

    /**
     * The device id the session was created for. validateSession compares the server's answer
     * against it, and pinRecoveryDevice requires it to be non-null.
     */
    @Volatile
    private var sessionDeviceId: String? = null

    /**
     * The library scope granted at sign-in. validateSession compares it with the server's answer,
     * and pinRecoveryScope requires it to be non-null.
     */
    @Volatile
    private var sessionLibraryScope: LibraryScope? = null
    /**
     * Built from the endpoint's SPKI pin and handed to secureServerClient. client and
     * castCleanupClient are both derived through newBuilder, so they keep the same TLS setup.
     */
    private val trustManager = PinnedTrustManager(endpoint.spkiPin)

    // Traces authorized requests for cast diagnostics and detects server-side session expiry (HTTP 401).
    internal val client = secureServerClient(diagnostics, trustManager, proxy).newBuilder()
        .addInterceptor { chain ->
            val request = chain.request()
            // Requests without a bearer token, such as login and pairing, skip tracing entirely.
            // This also means they never use up a slot of the post-cast gate.
            if (request.header("Authorization") == null) {
                return@addInterceptor chain.proceed(request)
            }
            // The gate is consumed once per authorized request, before anything else happens. Only
            // a true result makes this request record the PostCastApiRequest and
            // PostCastApiResponse entries. This property is initialised after client, but the
            // lambda only runs once a call executes, so by then it is set.
            val recordAsPostCast = postCastRequestGate.consume()
            val evidence = authenticationStateEvidence()
            val tag = request.tag(CastRequestTrace::class.java)
            // Requests without a CastRequestTrace tag fall back to the store's current cast
            // attempt id. This keeps every traced frame attributable to an attempt.
            val tracedCastAttemptId = tag?.castAttemptId ?: diagnostics.castAttemptId
            // Gives each authorized request a number starting at 1. The number is written back
            // into the trace tag, so the cast code can match its request to this frame.
            val sequence = requestSequence.incrementAndGet()
            tag?.requestSequence = sequence
            val requestFrame = buildMap {
                put("requestPath", diagnosticRequestPath(request.url.encodedPath))
                put("method", request.method)
                put("requestSequence", sequence)
                put("clientRequestId", tag?.clientRequestId.orEmpty())
                put("castAttemptId", tracedCastAttemptId)
                put("tokenPresent", evidence.tokenPresent)
                put("leaseUsable", evidence.leaseUsable)
                put("leaseRemainingMs", evidence.leaseRemainingMs)
                put("apiInstance", evidence.apiInstance)
                put("serverId", endpoint.serverId)
                put("retry", "no_application_retry")
            }
            if (recordAsPostCast) {
                diagnostics.record("CastingSession", "PostCastApiRequest", requestFrame)
            }
            try {
                // The rebuilt request carries the frame as a CastRequestEvidence tag for later
                // stages of the chain. Any exception from proceed other than IOException is not
                // caught here.
                val response = chain.proceed(
                    request.newBuilder()
                        .tag(CastRequestEvidence::class.java, CastRequestEvidence(requestFrame))
                        .build(),
                )
                // Only HTTP 401 counts as session expiry here; 403 and other codes do not. The
                // interceptor does not clear the session itself; executeJson, thumbnail and image
                // do that when they see the same 401.
                val sessionExpired = response.code == 401
                // peekBody reads at most 16 KiB without consuming the body, so executeJson can
                // still read it in full. A 2xx gives "success". An error body that cannot be
                // decoded as ErrorResponse gives "unavailable".
                val errorCode = when {
                    response.isSuccessful -> "success"
                    else -> runCatching {
                        responseJson.decodeFromString<ErrorResponse>(
                            response.peekBody(16L * 1024).string(),
                        ).code
                    }.getOrDefault("unavailable")
                }
                // A 401 is logged as PostCastApiResponse even when the post-cast gate was not
                // armed. This keeps every session-expiry response in the cast log.
                if (recordAsPostCast || sessionExpired) {
                    diagnostics.record(
                        "CastingSession",
                        "PostCastApiResponse",
                        requestFrame +
                            mapOf(
                                "status" to response.code,
                                "code" to errorCode,
                                "responseReceived" to true,
                                "interpretedAsSessionExpiry" to sessionExpired,
                            ),
                    )
                }
                if (sessionExpired) {
                    // Keeps the request frame plus status and error code so callers can read why
                    // the session ended. Only a 401 or a failure path in this class overwrites it,
                    // and clearSession leaves it unchanged.
                    lastAuthenticationFailure = requestFrame +
                        mapOf(
                            "status" to response.code,
                            "code" to errorCode,
                            "reason" to "server_401",
                            "sourceFrame" to "AuthenticatedServerApi.traceProtectedRequest",
                        )
                    diagnostics.record("Authentication", "InvalidationDetected", lastAuthenticationFailure)
                }
                // The response is returned unchanged, and status handling is left to the caller. A
                // 401 therefore still reaches executeJson, which then raises
                // AuthenticationExpiredException.
                response
            } catch (exception: IOException) {
                if (recordAsPostCast) {
                    diagnostics.recordException(
                        "CastingSession",
                        "PostCastApiResponse",
                        exception,
                        requestFrame +
                            mapOf(
                                "responseReceived" to false,
                                "interpretedAsSessionExpiry" to false,
                            ),
                    )
                }
                // Transport failures are rethrown as they are, after the optional post-cast
                // record. They are not retried, which matches the "no_application_retry" value in
                // the frame.
                throw exception
            }
        }.build()
    /**
     * Public read, internal write. It is written by the interceptor, validateSession and
     * currentAccessToken, each with a "reason" and a "sourceFrame" entry.
     */
    @Volatile
    var lastAuthenticationFailure: Map<String, Any?> = emptyMap()
        internal set
    /**
     * Set by establishSession and cleared by clearSession. executeJson flips it from true to false
     * on the first successful protected response, so FirstProtectedRequest is recorded once per
     * session.
     */
    internal val firstProtectedRequestPending = AtomicBoolean(false)
    /**
     * armPostCastRequestObservation marks it, and authenticate clears it. Each authorized request,
     * or failed attempt to build one, consumes it through the interceptor or authorizedRequest.
     */
    private val postCastRequestGate = PostCastRequestGate()
    /**
     * Counts authorized requests across the lifetime of this instance. It is not reset by
     * clearSession.
     */
    private val requestSequence = AtomicLong(0)
    /**
     * Uses its own Dispatcher and ConnectionPool, so the cancelAll and evictAll calls on client in
     * closeImmediately, expireSessionImmediately and logout do not cancel cast cleanup deletes
     * already queued. It keeps client's interceptors, so those deletes are traced too. Every
     * timeout is fixed at 12 000 ms.
     */
    private val castCleanupClient = client.newBuilder()
        .dispatcher(Dispatcher())
        .connectionPool(ConnectionPool())
        .connectTimeout(12_000L, TimeUnit.MILLISECONDS)
        .readTimeout(12_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(12_000L, TimeUnit.MILLISECONDS)
        .callTimeout(12_000L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Takes a snapshot for diagnostics. leaseUsable is false whenever there is no token, but
     * leaseRemainingMs is reported from the lease regardless. apiInstance is this object's
     * identity hash, so log entries from different instances can be told apart.
     */
    fun authenticationStateEvidence(): AuthenticationStateEvidence {
        val tokenPresent = accessToken != null
        return AuthenticationStateEvidence(
            apiPresent = true,
            tokenPresent = tokenPresent,
            leaseUsable = tokenPresent && sessionActivityLease.canUse(SystemClock.elapsedRealtime()),
            leaseRemainingMs = sessionActivityLease.remainingMs(SystemClock.elapsedRealtime()),
            apiInstance = System.identityHashCode(this),
        )
    }

    /**
     * Arms the gate through mark(8). The next authorized requests that consume it are logged as
     * post-cast API traffic.
     */
    fun armPostCastRequestObservation() {
        postCastRequestGate.mark(8)
    }

    /**
     * Builds the body with prepareLoginRequest, then follows the same sign-in path as the headset
     * and TV variants.
     */
    suspend fun authenticate(password: String, deviceId: String, deviceName: String) {
        authenticate(prepareLoginRequest(password, deviceId, deviceName), password)
    }

    /**
     * Identical to authenticateTV apart from clientType "headset". Both pass the client's decode
     * capabilities along with the credentials.
     */
    internal suspend fun authenticateHeadset(
        password: String,
        deviceId: String,
        deviceName: String,
        capabilities: DecodeCapabilities,
    ) {
        authenticate(
            LoginRequest(
                password = password,
                deviceId = deviceId,
                deviceName = deviceName,
                clientType = "headset",
                decodeCapabilities = capabilities,
            ),
            password,
        )
    }
    /**
     * Identical to authenticateHeadset apart from clientType "tv".
     */
    internal suspend fun authenticateTV(
        password: String,
        deviceId: String,
        deviceName: String,
        capabilities: DecodeCapabilities,
    ) {
        authenticate(
            LoginRequest(
                password = password,
                deviceId = deviceId,
                deviceName = deviceName,
                clientType = "tv",
                decodeCapabilities = capabilities,
            ),
            password,
        )
    }

    /**
     * Every password sign-in goes through here. Any earlier session is dropped before the request
     * is sent, so a failed attempt leaves no token behind rather than the previous one.
     */
    private suspend fun authenticate(input: LoginRequest, password: String) {
        // Resets the post-cast gate so that observations armed in an earlier session are not
        // applied to this login's traffic.
        postCastRequestGate.clear()
        clearSession()
        diagnostics.record(
            "Authentication",
            "Attempt",
            mapOf("serverId" to endpoint.serverId, "platform" to "android", "clientType" to input.clientType),
        )
        // Logs only facts about the input, never the password itself. For example, "deviceIdValid"
        // is true only for exactly 32 lowercase hex characters.
        diagnostics.record(
            "Authentication",
            "RequestPrepared",
            mapOf(
                "serverId" to endpoint.serverId,
                "platform" to "android",
                "clientType" to input.clientType,
                "passwordPresent" to password.isNotEmpty(),
                "passwordLength" to password.length,
                "passwordNormalization" to "none",
                "passwordEncoding" to "UTF-8 JSON string",
                "deviceIdValid" to input.deviceId.matches(Regex("^[0-9a-f]{32}$")),
                "deviceNameLength" to input.deviceName.length,
                "contentType" to JSON_MEDIA_TYPE.toString(),
                "payloadSchemaVersion" to 1,
            ),
        )
        // This request has no Authorization header, so the tracing interceptor passes it straight
        // through. It is sent as an authentication route: a 401 becomes ApiException rather than
        // session expiry, and authenticationTimeoutMillis bounds the call.
        val request = Request.Builder().url("${endpoint.baseUrl}/api/v1/auth/login")
            .header("Accept", "application/json")
            .post(strictJson.encodeToString(LoginRequest.serializer(), input).strictJsonRequestBody())
            .build()
        val session = try {
            executeJson<SessionCreated>(request, authenticationRoute = true)
        } catch (error: Exception) {
            // TLS verification failures get an extra "Failed" record before the error is rethrown.
            // Every other error propagates without a record here.
            if (error.isTlsVerificationFailure()) {
                diagnostics.record("Authentication", "Failed", mapOf("reason" to "TlsVerification"))
            }
            throw error
        }
        // Validates the response against the device id that was sent, and stores the session. A
        // contract failure clears the session and throws before "Succeeded" is recorded.
        establishSession(session, input.deviceId)
        diagnostics.record(
            "Authentication",
            "Succeeded",
            mapOf("expiresInSeconds" to session.expiresInSeconds, "libraryScope" to session.libraryScope.name),
        )
    }

    /**
     * Starts device pairing without touching the current session. The returned PairingStarted must
     * be polled with pollPairing, which is what creates a session once pairing is approved.
     */
    suspend fun startPairing(
        deviceId: String,
        deviceName: String,
        capabilities: DecodeCapabilities,
    ): PairingStarted {
        val request = Request.Builder().url("${endpoint.baseUrl}/api/v1/auth/pairing")
            .header("Accept", "application/json")
            .post(
                strictJson
                    .encodeToString(PairingStartRequest(deviceId, deviceName, decodeCapabilities = capabilities))
                    .strictJsonRequestBody(),
            )
            .build()
        return executeJson(request, authenticationRoute = true)
    }

    /**
     * Does not use executeJson because status codes carry meaning here: 200 approved, 202 pending,
     * 403 denied, 410 expired. The request has no Authorization header, so no authentication
     * timeout is applied and a 401 is not treated as session expiry.
     */
    suspend fun pollPairing(pairingId: String, deviceId: String): PairingPollResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${endpoint.baseUrl}/api/v1/auth/pairing/status")
            .header("Accept", "application/json")
            .post(
                strictJson
                    .encodeToString(PairingPollRequest(pairingId, deviceId))
                    .strictJsonRequestBody(),
            )
            .build()
        // The body is read, up to 256 KiB, before the status is examined. Both the success path
        // and the error path decode from these same bytes.
        client.newCall(request).execute().use { response ->
            val bytes = response.body?.byteStream().readBounded(256 * 1024)
            if (response.code == 200) {
                val session = responseJson.decodeFromString<SessionCreated>(bytes.decodeToString())
                // An approval must carry both an access token and a trust credential of exactly 64
                // lowercase hex characters. Otherwise it is rejected as a 401 ApiException, and
                // establishSession is never called.
                if (
                    session.accessToken?.matches(Regex("^[0-9a-f]{64}$")) != true ||
                    session.trustCredential?.matches(Regex("^[0-9a-f]{64}$")) != true
                ) {
                    throw ApiException(401, "request_failed", "Pairing did not create valid device trust.")
                }
                establishSession(session, deviceId)
                diagnostics.record(
                    "Authentication",
                    "PairingSucceeded",
                    mapOf("expiresInSeconds" to session.expiresInSeconds),
                )
                PairingPollResult.Approved(session)
            } else {
                when (response.code) {
                    202 -> PairingPollResult.Pending(
                        responseJson.decodeFromString<PairingPending>(bytes.decodeToString()).intervalSeconds,
                    )
                    403 -> PairingPollResult.Denied
                    410 -> PairingPollResult.Expired
                    else -> {
                        // An undecodable error body falls back to a default ErrorResponse, so an
                        // unexpected status still produces an ApiException carrying that status.
                        val error = runCatching {
                            responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
                        }.getOrElse { ErrorResponse() }
                        throw ApiException(response.code, error.code, error.error)
                    }
                }
            }
        }
    }

    /**
     * Replaces the current session with one obtained from a stored trust credential. The session
     * is cleared first, so a rejected reconnect leaves the client signed out.
     */
    suspend fun reconnectHeadset(
        deviceId: String,
        deviceName: String,
        trustCredential: String,
        capabilities: DecodeCapabilities,
    ) {
        clearSession()
        val request = Request.Builder().url("${endpoint.baseUrl}/api/v1/auth/refresh")
            .header("Accept", "application/json")
            .post(
                strictJson
                    .encodeToString(
                        TrustedReconnectRequest(deviceId, deviceName, trustCredential = trustCredential,
                            decodeCapabilities = capabilities))
                    .strictJsonRequestBody(),
            )
            .build()
        // This is an authentication route: a 401 surfaces as ApiException, and
        // authenticationTimeoutMillis applies.
        val session = executeJson<SessionCreated>(request, authenticationRoute = true)
        establishSession(session, deviceId)
        diagnostics.record(
            "Authentication",
            "TrustedReconnectSucceeded",
            mapOf("expiresInSeconds" to session.expiresInSeconds),
        )
    }

    /**
     * Fetches the catalogue page by page and returns everything collected, up to the cap described
     * in the loop.
     */
    suspend fun catalogue(): List<RemoteMedia> {
        diagnostics.record("Catalogue", "RequestStarted")
        val output = mutableListOf<RemoteMedia>()
        var offset = 0
        var total = Int.MAX_VALUE
        // Pages are requested 100 at a time until the server total is reached or 5 000 items have
        // been collected. For example, with a total of 250, offsets 0, 100 and 200 are fetched;
        // the last page returns 50 items, offset becomes 250 and the loop stops.
        while (offset < total && output.size < 5_000) {
            val response = executeJson<CataloguePage>(authorizedRequest("/api/v1/media?offset=$offset&limit=100"))
            // A negative total is clamped to 0, which ends the loop after the current page.
            total = response.total.coerceAtLeast(0)
            // An empty page stops the loop even when the server's total claims more items. Without
            // this, offset would never advance and the loop would not end.
            if (response.items.isEmpty()) break
            output += response.items
            offset += response.items.size
        }
        diagnostics.record("Catalogue", "RequestCompleted", mapOf("itemCount" to output.size, "serverTotal" to total))
        return output
    }

    /**
     * Out-of-range arguments are clamped rather than rejected: offset -5 becomes 0, limit 0
     * becomes 1, and limit 500 becomes 100.
     */
    suspend fun cataloguePage(offset: Int, limit: Int = 60): CataloguePage =
        executeJson(authorizedRequest("/api/v1/media?offset=${offset.coerceAtLeast(0)}&limit=${limit.coerceIn(1, 100)}"))

    suspend fun logicalFolders(): LogicalFolderTree = executeJson(authorizedRequest("/api/v1/folders"))

    suspend fun playlists(): List<RemotePlaylist> =
        executeJson<RemotePlaylistCollection>(authorizedRequest("/api/v1/playlists")).items

    /**
     * Returns raw thumbnail bytes rather than JSON, so it reads the body itself. Error bodies are
     * read up to 256 KiB, and success bodies up to 128 MiB.
     */
    suspend fun thumbnail(mediaId: String, frameIndex: Int = 0): ByteArray = withContext(Dispatchers.IO) {
        client.newCall(authorizedRequest("/api/v1/media/$mediaId/thumbnail?frame=$frameIndex")).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBytes = response.body?.byteStream().readBounded(256 * 1024)
                val error = runCatching {
                    responseJson.decodeFromString<ErrorResponse>(errorBytes.decodeToString())
                }.getOrElse { ErrorResponse() }
                // A 401 clears the session and raises AuthenticationExpiredException, the same
                // outcome executeJson gives. Any other failure becomes ApiException with the
                // decoded or default error.
                if (response.code == 401) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                throw ApiException(response.code, error.code, error.error)
            }
            val bytes = response.body?.byteStream().readBounded(128 * 1024 * 1024)
            // The lease is refreshed only after the full body has been read successfully.
            sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            bytes
        }
    }

    suspend fun rebuildThumbnail(mediaId: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/media/$mediaId/thumbnail/rebuild", method = "POST"))
    }

    /**
     * Fetches the original image bytes and logs the start and end of the request. Only JPEG and
     * PNG responses are accepted.
     */
    suspend fun image(mediaId: String): ByteArray = withContext(Dispatchers.IO) {
        diagnostics.record("Image", "RequestStarted", mapOf("mediaId" to mediaId))
        client.newCall(authorizedRequest("/api/v1/media/$mediaId/content")).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBytes = response.body?.byteStream().readBounded(256 * 1024)
                val error = runCatching {
                    responseJson.decodeFromString<ErrorResponse>(errorBytes.decodeToString())
                }.getOrElse { ErrorResponse("not_found", "Image unavailable") }
                if (response.code == 401) {
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                throw ApiException(response.code, error.code, error.error)
            }
            // Parameters are stripped from the media type and it is lowercased, so "Image/JPEG;
            // charset=x" becomes "image/jpeg". A missing header becomes an empty string and is
            // rejected as an IOException.
            val mime = response.header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
            if (mime !in setOf("image/jpeg", "image/png")) throw IOException("Unexpected image response type")
            val bytes = response.body?.byteStream().readBounded(128 * 1024 * 1024)
            sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            diagnostics.record("Image", "RequestCompleted", mapOf("mediaId" to mediaId, "mimeType" to mime, "byteCount" to bytes.size))
            bytes
        }
    }

    /**
     * The session counts as valid only when the server says it is connected and reports the same
     * device id and library scope that establishSession stored. A mismatch is recorded in
     * lastAuthenticationFailure. A 401 from the request itself raises
     * AuthenticationExpiredException inside validateServerSession.
     */
    suspend fun validateSession(): Boolean =
        validateServerSession {
            val response = executeJson<AuthenticatedSession>(authorizedRequest("/api/v1/auth/session"))
            val valid = response.connected &&
                response.deviceId == sessionDeviceId &&
                response.libraryScope == sessionLibraryScope
            if (!valid) {
                lastAuthenticationFailure = mapOf(
                    "requestPath" to "/api/v1/auth/session",
                    "status" to 200,
                    "reason" to "server_session_disconnected_or_identity_mismatch",
                    "sourceFrame" to "AuthenticatedServerApi.validateSession",
                )
                diagnostics.record("Authentication", "InvalidationDetected", lastAuthenticationFailure)
            }
            valid
        }

    /**
     * The bearer header is fixed when the factory is created. A later sign-in needs a new factory.
     * With no token, the call throws AuthenticationExpiredException through currentAccessToken.
     */
    fun mediaDataSourceFactory(): DataSource.Factory = OkHttpDataSource.Factory(client)
        .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${currentAccessToken()}"))

    /**
     * Drops the session, cancels every in-flight call on client and closes its pooled connections.
     * Calls queued on castCleanupClient are not affected.
     */
    fun closeImmediately() {
        clearSession()
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    /**
     * Like closeImmediately, but pooled connections stay open for reuse.
     */
    fun expireSessionImmediately() {
        clearSession()
        client.dispatcher.cancelAll()
    }

    suspend fun savedMoments(mediaId: String): SavedMoments =
        executeJson(authorizedRequest("/api/v1/media/$mediaId/moments"))

    suspend fun addMarker(mediaId: String, positionMs: Long, name: String = ""): MediaMarker =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/markers",
            method = "POST",
            jsonBody = strictJson.encodeToString(MarkerCreateRequest.serializer(), MarkerCreateRequest(positionMs, name)),
        ))

    suspend fun renameMarker(mediaId: String, markerId: String, name: String): MediaMarker =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/markers/$markerId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(NameUpdateRequest.serializer(), NameUpdateRequest(name)),
        ))

    suspend fun deleteMarker(mediaId: String, markerId: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/media/$mediaId/markers/$markerId", method = "DELETE"))
    }

    suspend fun savePlaybackSession(
        mediaId: String,
        input: SavePlaybackSessionRequest,
    ): SavedPlaybackSession =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/saved-sessions",
            method = "POST",
            jsonBody = strictJson.encodeToString(SavePlaybackSessionRequest.serializer(), input),
        ))

    suspend fun renamePlaybackSession(
        mediaId: String,
        sessionId: String,
        name: String,
    ): SavedPlaybackSession =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/saved-sessions/$sessionId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(NameUpdateRequest.serializer(), NameUpdateRequest(name)),
        ))

    suspend fun deletePlaybackSession(mediaId: String, sessionId: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/media/$mediaId/saved-sessions/$sessionId", method = "DELETE"))
    }

    suspend fun addSkipScene(mediaId: String, input: SkipSceneRequest): MediaSkipScene =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/skip-scenes",
            method = "POST",
            jsonBody = strictJson.encodeToString(SkipSceneRequest.serializer(), input),
        ))

    suspend fun updateSkipScene(
        mediaId: String,
        sceneId: String,
        input: SkipSceneRequest,
    ): MediaSkipScene =
        executeJson(authorizedRequest(
            "/api/v1/media/$mediaId/skip-scenes/$sceneId",
            method = "PATCH",
            jsonBody = strictJson.encodeToString(SkipSceneRequest.serializer(), input),
        ))

    suspend fun deleteSkipScene(mediaId: String, sceneId: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/media/$mediaId/skip-scenes/$sceneId", method = "DELETE"))
    }

    /**
     * Creates a playback grant first, then lists subtitles. Subtitle URLs are built against the
     * grant's playbackId, so they cannot be made before the grant exists.
     */
    suspend fun createPlayback(media: RemoteMedia): ActivePlayback {
        val playback = executeJson<PlaybackCreated>(
            authorizedRequest(
                "/api/v1/playback-sessions",
                method = "POST",
                jsonBody = strictJson.encodeToString(PlaybackRequest.serializer(), PlaybackRequest(media.id)),
            ),
        )
        // Keeps only tracks that are available and served as VTT, compared without regard to case.
        val subtitles = try {
            executeJson<SubtitleTrackList>(authorizedRequest("/api/v1/media/${media.id}/subtitles"))
                .items
                .filter { it.available && it.servedFormat.equals("vtt", ignoreCase = true) }
                .map {
                    ActiveSubtitleTrack(
                        metadata = it,
                        url = "${endpoint.baseUrl}/api/v1/playback-sessions/${playback.playbackId}/subtitles/${it.id}",
                    )
                }
        } catch (error: Exception) {
            // Any failure while listing subtitles, including auth expiry, yields no subtitles
            // instead of failing the playback grant.
            emptyList()
        }
        diagnostics.record("Playback", "GrantCreated", mapOf("mediaId" to media.id, "playbackId" to playback.playbackId))
        // streamPath from the server is appended directly to baseUrl.
        return ActivePlayback(
            playbackId = playback.playbackId,
            streamUrl = endpoint.baseUrl + playback.streamPath,
            mimeType = playback.mimeType,
            media = media,
            subtitles = subtitles,
        )
    }

    /**
     * Sends whether playback is still active for this grant. The body defaults to active = true.
     */
    suspend fun heartbeat(playbackId: String, active: Boolean = true) {
        executeJson<Unit>(
            authorizedRequest(
                "/api/v1/playback-sessions/$playbackId/heartbeat",
                method = "POST",
                jsonBody = strictJson.encodeToString(PlaybackHeartbeatRequest.serializer(), PlaybackHeartbeatRequest(active)),
            ),
        )
    }

    suspend fun beginPlaybackHistory(mediaId: String, startFromBeginning: Boolean = false): PlaybackCheckpoint =
        executeJson(
            authorizedRequest(
                "/api/v1/media/$mediaId/playback/start",
                method = "POST",
                jsonBody = strictJson.encodeToString(
                    PlaybackHistoryStartRequest.serializer(),
                    PlaybackHistoryStartRequest(startFromBeginning),
                ),
            ),
        )

    suspend fun checkpointPlayback(mediaId: String, update: PlaybackUpdate): PlaybackCheckpoint =
        executeJson(
            authorizedRequest(
                "/api/v1/media/$mediaId/playback/checkpoint",
                method = "POST",
                jsonBody = strictJson.encodeToString(PlaybackUpdate.serializer(), update),
            ),
        )

    suspend fun stopPlayback(playbackId: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/playback-sessions/$playbackId", method = "DELETE"))
    }

    suspend fun castSettings(): CastSettings = executeJson(authorizedRequest("/api/v1/cast/settings"))

    /**
     * An empty lastReceiver is sent as empty. Any other name is passed through
     * castRequestReceiverName first, as createBasicCast also does.
     */
    suspend fun updateCastSettings(value: CastSettingsRequest): CastSettings =
        executeJson(
            authorizedRequest(
                "/api/v1/cast/settings",
                method = "POST",
                jsonBody = strictJson.encodeToString(
                    CastSettingsRequest.serializer(),
                    value.copy(lastReceiver = if (value.lastReceiver.isEmpty()) "" else value.lastReceiver.castRequestReceiverName()),
                ),
            ),
        )

    /**
     * Creates a cast session under a client request id and a trace tag. It keeps polling while the
     * server answers 202 "cast_preparation_pending". If the overall timeout runs out, it throws
     * CastSessionTransportException.
     */
    suspend fun createBasicCast(request: BasicCastRequest): BasicCastCreated {
        // A random UUID without dashes, giving "clientreq-" followed by 32 hex characters. The
        // same value goes into the header, the trace tag and every diagnostic frame for this
        // attempt.
        val clientRequestId = "clientreq-" + UUID.randomUUID().toString().replace("-", "")
        val requestTrace = CastRequestTrace(request.castAttemptId, clientRequestId)
        diagnostics.record(
            "CastingSession",
            "CastSessionRequestCreated",
            mapOf(
                "castAttemptId" to request.castAttemptId,
                "clientRequestId" to clientRequestId,
                "requestPath" to "/api/v1/cast/sessions",
                "method" to "POST",
            ),
        )
        // Each poll resends this same prepared request, with the same ids and trace tag, so the
        // server and the interceptor see one logical request.
        val preparedRequest = authorizedRequest(
            "/api/v1/cast/sessions",
            method = "POST",
            jsonBody = strictJson.encodeToString(
                BasicCastRequest.serializer(),
                request.copy(receiverName = request.receiverName.castRequestReceiverName()),
            ),
        ).newBuilder()
            .header("X-Obscured-Client-Request-ID", clientRequestId)
            .apply {
                // The attempt header is added only when the attempt id is not blank, whereas the
                // client request id header is always added.
                if (request.castAttemptId.isNotBlank()) {
                    header("X-Obscured-Cast-Attempt-ID", request.castAttemptId)
                }
            }
            .tag(CastRequestTrace::class.java, requestTrace)
            .build()
        try {
            // A single bound of 14 460 000 ms covers the first call and every poll. Each
            // individual call also has a 30 000 ms call timeout.
            return withTimeout(14_460_000L) {
                try {
                    executeJson(preparedRequest, responseTimeoutMillis = 30_000L)
                } catch (error: ApiException) {
                    // The server answers 202 while the cast is still being prepared; poll until it is ready.
                    var current = error
                    var pollCount = 0
                    // Only this exact status and code pair continues polling. Any other
                    // ApiException ends the loop and is thrown. Exceptions that are not
                    // ApiException are not caught here and propagate directly.
                    while (current.status == 202 && current.code == "cast_preparation_pending") {
                        pollCount += 1
                        diagnostics.record(
                            "CastingSession",
                            "CastPreparationPending",
                            mapOf(
                                "castAttemptId" to request.castAttemptId,
                                "clientRequestId" to clientRequestId,
                                "pendingResponses" to pollCount,
                                "retryAfterMs" to 5_000L,
                            ),
                        )
                        // Waits 5 000 ms between attempts, matching the "retryAfterMs" value
                        // recorded above.
                        delay(5_000L)
                        current = try {
                            // A successful poll returns straight out of withTimeout, which is the
                            // only way the loop finishes with a result.
                            return@withTimeout executeJson<BasicCastCreated>(
                                preparedRequest,
                                responseTimeoutMillis = 30_000L,
                            )
                        } catch (pollError: ApiException) {
                            pollError
                        }
                    }
                    throw current
                }
            }
        } catch (error: TimeoutCancellationException) {
            // The overall timeout is reported as a transport failure. It says how far the last
            // request got (whether headers were sent and whether response headers arrived), using
            // the trace's atomic flags.
            throw CastSessionTransportException(
                SocketTimeoutException("Cast preparation exceeded the server preparation window").apply {
                    initCause(error)
                },
                requestHeadersSent = requestTrace.requestHeadersSent.get(),
                responseHeadersReceived = requestTrace.responseHeadersReceived.get(),
                preparationWindowExceeded = true,
                castAttemptId = requestTrace.castAttemptId,
                clientRequestId = requestTrace.clientRequestId,
                serverRequestId = requestTrace.serverRequestId,
            )
        }
    }

    suspend fun stopBasicCast(id: String) {
        executeJson<Unit>(authorizedRequest("/api/v1/cast/sessions/$id", method = "DELETE"))
    }

    suspend fun secureCastReceivers(): List<SecureCastReceiver> =
        executeJson<SecureCastReceivers>(authorizedRequest("/api/v1/cast/receivers")).items

    /**
     * Negative positions are clamped to 0 before sending, so -1 is sent as 0.
     */
    suspend fun sendSecureCast(receiverId: String, assetId: String, positionMs: Long) {
        executeJson<Unit>(
            authorizedRequest(
                "/api/v1/cast/play",
                method = "POST",
                jsonBody = strictJson.encodeToString(
                    SecureCastPlayRequest.serializer(),
                    SecureCastPlayRequest(receiverId, assetId, positionMs.coerceAtLeast(0L)),
                ),
            ),
        )
    }

    /**
     * Waits for the next cast command using the server's long-poll window, clamped to 0–30
     * seconds; for example 45 becomes 30. A 204 means no command arrived and returns null.
     */
    suspend fun waitSecureCastCommand(waitSeconds: Int = 20): SecureCastCommand? = withContext(Dispatchers.IO) {
        val request = authorizedRequest("/api/v1/cast/commands?waitSeconds=${waitSeconds.coerceIn(0, 30)}")
        client.newCall(request).execute().use { response ->
            if (response.code == 204) return@use null
            // The body is read, up to 256 KiB, before the 401 check. A 401 raises
            // AuthenticationExpiredException; any other non-2xx raises ApiException.
            val bytes = response.body?.byteStream().readBounded(256 * 1024)
            if (response.code == 401) throw AuthenticationExpiredException()
            if (!response.isSuccessful) {
                val error = runCatching {
                    responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
                }.getOrDefault(ErrorResponse())
                throw ApiException(response.code, error.code, error.error)
            }
            responseJson.decodeFromString<SecureCastCommand>(bytes.decodeToString())
        }
    }

    /**
     * Does nothing when there is no token.
     */
    suspend fun logout() {
        if (accessToken == null) return
        // Failures of the server logout call are ignored, so the local session is cleared whatever
        // the server answers.
        runCatching {
            executeJson<Unit>(
                authorizedRequest(
                    "/api/v1/auth/logout",
                    method = "POST",
                    jsonBody = "{}",
                ),
            )
        }
        // Clears local state first, then cancels calls in flight on client and closes its pooled
        // connections.
        clearSession()
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    /**
     * Every protected request gets its token here. A missing token is recorded as "token_missing"
     * before AuthenticationExpiredException is thrown.
     */
    private fun currentAccessToken(): String =
        accessToken ?: run {
            lastAuthenticationFailure = mapOf(
                "reason" to "token_missing",
                "tokenPresent" to false,
                "leaseUsable" to false,
                "sourceFrame" to "AuthenticatedServerApi.currentAccessToken",
            )
            diagnostics.record("Authentication", "InvalidationDetected", lastAuthenticationFailure)
            throw AuthenticationExpiredException()
        }

    /**
     * Builds a protected request with the current bearer token. When there is no token and the
     * post-cast gate is armed, it records both halves of the cast trace itself, because no request
     * will reach the interceptor.
     */
    private fun authorizedRequest(path: String, method: String = "GET", jsonBody: String? = null): Request {
        val token = try {
            currentAccessToken()
        } catch (error: AuthenticationExpiredException) {
            if (postCastRequestGate.consume()) {
                diagnostics.record(
                    "CastingSession",
                    "PostCastApiRequest",
                    mapOf(
                        "requestPath" to diagnosticRequestPath(path),
                        "method" to method,
                        "tokenPresent" to false,
                        "leaseUsable" to false,
                    ),
                )
                diagnostics.record(
                    "CastingSession",
                    "PostCastApiResponse",
                    mapOf(
                        "requestPath" to diagnosticRequestPath(path),
                        "responseReceived" to false,
                        "interpretedAsSessionExpiry" to true,
                        "expirySource" to "token_missing",
                    ),
                )
            }
            throw error
        }
        val requestBuilder = Request.Builder()
            .url("${endpoint.baseUrl}$path")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
        // Only POST, PATCH and DELETE are recognised. Any other method value builds a GET. POST
        // and PATCH without a body send "{}".
        when (method) {
            "POST" -> requestBuilder.post((jsonBody ?: "{}").strictJsonRequestBody())
            "PATCH" -> requestBuilder.patch((jsonBody ?: "{}").strictJsonRequestBody())
            "DELETE" -> requestBuilder.delete()
            else -> requestBuilder.get()
        }
        return requestBuilder.build()
    }

    // Sends the UTF-8 bytes with the JSON media type unchanged (no charset parameter appended).
    private fun String.strictJsonRequestBody(): RequestBody =
        encodeToByteArray().toRequestBody(JSON_MEDIA_TYPE)

    /**
     * Stores a session only after validateNativeSession accepts it for expectedDeviceId. On a
     * contract failure, the session is cleared and the error is rethrown.
     */
    private fun establishSession(session: SessionCreated, expectedDeviceId: String) {
        val validatedSession = try {
            validateNativeSession(session, expectedDeviceId)
        } catch (error: AuthenticationProtocolException) {
            diagnostics.record(
                "Authentication",
                "ResponseContractFailed",
                error.safeProtocolFailureDetails() +
                    mapOf(
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to endpoint.productVersion,
                        "serverBuild" to endpoint.buildCommit,
                    ),
            )
            clearSession()
            throw error
        }
        // Token, lease, device id and scope are written one after another and are not published
        // atomically. Readers on other threads can briefly see a token before the scope is set.
        accessToken = validatedSession.accessToken
        // The lease starts at the current elapsedRealtime and lasts for expiresInSeconds. Later,
        // successful protected calls refresh it through recordAuthenticatedActivity.
        sessionActivityLease.establish(SystemClock.elapsedRealtime(), validatedSession.expiresInSeconds)
        sessionDeviceId = expectedDeviceId
        sessionLibraryScope = validatedSession.libraryScope
        // Arms the one-time FirstProtectedRequest record, which executeJson writes on the next
        // successful protected response.
        firstProtectedRequestPending.set(true)
        diagnostics.record(
            "Authentication",
            "SessionEstablished",
            mapOf(
                "schemaVersion" to "auth-session-v1",
                "serverId" to endpoint.serverId,
                "expiresInSeconds" to validatedSession.expiresInSeconds,
                "libraryScope" to validatedSession.libraryScope.name,
            ),
        )
    }

    /**
     * Sends a PIN recovery request, optionally with the current bearer token. With authenticated =
     * true and no session, this throws AuthenticationExpiredException before anything is sent. It
     * runs as an authentication route, so a 401 is not treated as session expiry.
     */
    suspend fun pinRecovery(input: PinRecoveryRequest, authenticated: Boolean = false): PinRecoveryResponse {
        val request = Request.Builder().url("${endpoint.baseUrl}/api/v1/auth/pin-recovery")
            .header("Accept", "application/json")
            .post(strictJson.encodeToString(PinRecoveryRequest.serializer(), input).strictJsonRequestBody())
            .apply { if (authenticated) header("Authorization", "Bearer ${currentAccessToken()}") }
            .build()
        return executeJson(request, authenticationRoute = true)
    }

    /**
     * Throws IllegalArgumentException when no session is established.
     */
    fun pinRecoveryDevice(): String = requireNotNull(sessionDeviceId)

    /**
     * Throws IllegalArgumentException when no session is established.
     */
    fun pinRecoveryScope(): LibraryScope = requireNotNull(sessionLibraryScope)

    /**
     * Accepts a recovery session only for the expected device and library scope. The check throws
     * IllegalStateException on a mismatch, before any session state is touched.
     */
    fun acceptPinRecovery(session: SessionCreated, expectedDevice: String, expectedScope: LibraryScope) {
        check(session.deviceId == expectedDevice && session.libraryScope == expectedScope) { "Recovery identity mismatch." }
        establishSession(session, expectedDevice)
    }

    /**
     * Resets every session field. lastAuthenticationFailure and the post-cast gate are left as
     * they are.
     */
    internal fun clearSession() {
        accessToken = null
        sessionActivityLease.clear()
        sessionDeviceId = null
        sessionLibraryScope = null
        firstProtectedRequestPending.set(false)
    }

    /**
     * Revokes, in the background, a server cast session the client never got to use. It uses the
     * Authorization header captured from the original request, so it still works after
     * clearSession has removed the token.
     */
    internal fun scheduleUndeliveredCastCleanup(
        requestTrace: CastRequestTrace,
        preparedAuthorization: String,
        reason: String,
    ) {
        val castSessionId = requestTrace.castSessionId
        // Runs at most once per trace, and only when the server returned a cast session id of
        // exactly 32 lowercase hex characters. The compareAndSet stops repeated failures of the
        // same trace from sending more than one delete.
        if (!castSessionId.matches(Regex("^[0-9a-f]{32}$")) ||
            !requestTrace.cleanupScheduled.compareAndSet(false, true)
        ) {
            return
        }
        val baseFrame =
            mapOf(
                "castAttemptId" to requestTrace.castAttemptId,
                "clientRequestId" to requestTrace.clientRequestId,
                "serverRequestId" to requestTrace.serverRequestId,
                "reason" to reason,
                "castSessionIdReceived" to true,
            )
        diagnostics.record("CastingSession", "UndeliveredCastCleanupStarted", baseFrame)
        // A blank authorization records a failure and returns. By that point cleanupScheduled is
        // already true, so the cleanup is not attempted again for this trace.
        if (preparedAuthorization.isBlank()) {
            diagnostics.record(
                "CastingSession",
                "UndeliveredCastCleanupFailed",
                baseFrame +
                    mapOf(
                        "phase" to "request_creation",
                        "reason" to "authorization_unavailable",
                    ),
            )
            return
        }
        val request = Request.Builder()
            .url("${endpoint.baseUrl}/api/v1/cast/sessions/$castSessionId")
            .header("Accept", "application/json")
            .header("Authorization", preparedAuthorization)
            .delete()
            .build()
        // Sent asynchronously on castCleanupClient's own dispatcher, so the caller's exception is
        // not delayed. Results are only recorded in diagnostics.
        castCleanupClient.newCall(request).enqueue(
            object : Callback {
                // Transport failures are recorded with phase "transport". The delete is not
                // retried.
                override fun onFailure(call: Call, error: IOException) {
                    diagnostics.recordException(
                        "CastingSession",
                        "UndeliveredCastCleanupFailed",
                        error,
                        baseFrame + mapOf("phase" to "transport"),
                    )
                }

                // The response is closed by use whatever the outcome.
                override fun onResponse(call: Call, response: Response) {
                    response.use { completed ->
                        val alreadyAbsent = completed.code == 404
                        // A 404 counts as success ("already_absent"), because the session is gone
                        // either way. Any other non-2xx is recorded with phase "application".
                        if (!completed.isSuccessful && !alreadyAbsent) {
                            diagnostics.record(
                                "CastingSession",
                                "UndeliveredCastCleanupFailed",
                                baseFrame +
                                    mapOf(
                                        "phase" to "application",
                                        "status" to completed.code,
                                    ),
                            )
                            return
                        }
                        diagnostics.record(
                            "CastingSession",
                            "UndeliveredCastCleanupCompleted",
                            baseFrame +
                                mapOf(
                                    "status" to completed.code,
                                    "outcome" to if (alreadyAbsent) "already_absent" else "revoked",
                                ),
                        )
                    }
                }
            },
        )
    }

    /**
     * The shared send-and-decode path. Error bodies become ApiException. A 401 on a protected
     * route clears the session and throws AuthenticationExpiredException, while on an
     * authentication route it stays an ApiException. Successful protected responses refresh the
     * lease.
     */
    private suspend inline fun <reified T> executeJson(
        request: Request,
        authenticationRoute: Boolean = false,
        responseTimeoutMillis: Long? = null,
    ): T = cleanedUpOnFailure(request, authenticationRoute) { withContext(Dispatchers.IO) {
        val call = client.newCall(request)
        // Authentication routes use the authentication timeout unless the caller supplies its own.
        (responseTimeoutMillis ?: authenticationTimeoutMillis.takeIf { authenticationRoute })
            ?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
        // The body is read, up to 256 KiB, before any status check, so error decoding and success
        // decoding use the same bytes.
        call.execute().use { response ->
            val bytes = response.body?.byteStream().readBounded(256 * 1024)
            if (response.code == 401 && !authenticationRoute) {
                clearSession()
                throw AuthenticationExpiredException()
            }
            // A 202 is treated as a failure even though it is a 2xx. createBasicCast relies on
            // this to see "cast_preparation_pending" as an ApiException.
            if (!response.isSuccessful || response.code == 202) {
                val error = runCatching {
                    responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
                }.getOrDefault(ErrorResponse())
                throw ApiException(response.code, error.code, error.error)
            }
            // Authentication routes neither refresh the lease nor count as the first protected
            // request; establishSession handles their session state.
            if (!authenticationRoute) {
                sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                if (firstProtectedRequestPending.compareAndSet(true, false)) {
                    diagnostics.record(
                        "Authentication",
                        "FirstProtectedRequest",
                        mapOf("path" to request.url.encodedPath, "status" to response.code, "code" to "success"),
                    )
                }
            }
            // An empty body becomes "{}" so that endpoints returning nothing can still decode as
            // Unit.
            // A sign-in answer that cannot be read leaves no session behind.
            runCatching { responseJson.decodeFromString<T>(bytes.decodeToString().ifEmpty { "{}" }) }.getOrElse {
                if (!authenticationRoute) throw it
                clearSession()
                throw AuthenticationResponseParseException(it)
            }
        }
    } }

    /**
     * executeJson's failure path. A failed cast-traced request has its server-side cast session
     * removed (a 202 cast_preparation_pending is not a failure), and a sign-in call that runs past
     * its timeout becomes AuthenticationTimeoutException.
     */
    private suspend inline fun <T> cleanedUpOnFailure(request: Request, authenticationRoute: Boolean, block: () -> T): T =
        try {
            // Wraps the whole executeJson body, so cancellations and decode failures are caught
            // here too.
            block()
        } catch (error: Exception) {
            // A pending-preparation answer does not count as a failure, because createBasicCast
            // will poll the same request again.
            val pending = error is ApiException && error.status == 202 && error.code == "cast_preparation_pending"
            // Only requests tagged with CastRequestTrace, in this class those sent by
            // createBasicCast, lead to cleanup. The reason names the kind of error; for example,
            // an IOException gives "response_body_transport_failed".
            request.tag(CastRequestTrace::class.java)?.takeUnless { pending }?.let { trace ->
                val reason = when (error) {
                    is CancellationException -> "response_cancelled"
                    is ApiException -> "response_processing_failed"
                    is IOException -> "response_body_transport_failed"
                    else -> "response_processing_failed"
                }
                // Passes the header the failed request actually carried, so the delete is
                // authorized with the same token even if the session has since been cleared.
                scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), reason)
            }
            // Only timeout-type IOExceptions on sign-in routes are converted. Every other error,
            // including cancellation, is rethrown unchanged.
            if (authenticationRoute && error is IOException && error.isTimeoutFailure()) throw AuthenticationTimeoutException(error)
            throw error
        }

}
