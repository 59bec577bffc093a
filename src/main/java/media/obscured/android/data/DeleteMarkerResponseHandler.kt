/*
 * Turns an OkHttp response into the exchange's result: a Map<String, Boolean> decoded from the
 * body on success, or a typed exception otherwise. It reads the body once into bytes and decides
 * whether the response counts as an error. For errors it decodes an ErrorResponse. It then records
 * authentication, first-protected-request and cast-session diagnostics before returning or
 * throwing. Successful authenticated calls renew the session activity lease, while a 401 or an
 * unparseable authentication response clears the session.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/**
 * Called by deleteMarkerExchange through awaitCancellable. responseReceived is the same BooleanRef
 * the exchange reads after a transport failure.
 */
internal class DeleteMarkerResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> Map<String, Boolean> {
    override fun invoke(response: Response): Map<String, Boolean> {
        // This is set before the body is read, so a failure while reading still reports that a
        // response arrived.
        responseReceived.element = true
        val bytes = response.body?.byteStream().readBounded(262144)
        // A 202 on a cast request is handled as an error response, not as a success.
        val castPending = response.code == HttpURLConnection.HTTP_ACCEPTED && request.tag(CastRequestTrace::class.java) != null
        // An error body that fails to decode falls back to a default ErrorResponse. So error is
        // non-null exactly when the response is not a plain success.
        val error = if (response.isSuccessful && !castPending) null else runCatching {
            responseJson.decodeFromString(
                ErrorResponse.serializer(),
                bytes.decodeToString(),
            )
        }.getOrElse { ErrorResponse() }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to (response.header("Content-Type") ?: ""),
                    "bodyLength" to bytes.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
        }
        if (firstProtectedRequest) {
            api.diagnostics.record(
                "Authentication",
                "FirstProtectedRequest",
                mapOf(
                    "path" to request.url.encodedPath,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
        }
        val cast = request.tag(CastRequestTrace::class.java)
        // Cast diagnostics cover non-authentication requests whose trace has a non-blank
        // castAttemptId, or any non-authentication request while diagnostics hold a non-blank
        // attempt id.
        if (
            !authenticationRoute &&
            (
                !cast?.castAttemptId.isNullOrBlank() ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) {
            // The evidence details come first in the sum, so on a key clash the fields below win.
            // The server request id prefers the response header, then the trace.
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to (cast?.clientRequestId ?: ""),
                    "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: cast?.serverRequestId ?: ""),
                ),
            )
        }
        if (response.isSuccessful && !castPending) {
            // Only non-authentication calls that sent an Authorization header extend the activity
            // lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // On a non-authentication route, a parse failure propagates as it is to the exchange's
            // generic catch. On the authentication route it is recorded, the session is cleared
            // and AuthenticationResponseParseException is thrown.
            return runCatching {
                responseJson.decodeFromString<Map<String, Boolean>>(bytes.decodeToString())
            }.getOrElse { exception ->
                if (!authenticationRoute) throw exception
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(exception, bytes.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to bytes.size,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
                api.clearSession()
                throw AuthenticationResponseParseException(exception)
            }
        }
        // This cannot fail, because every path that left error null has already returned.
        val serverError = requireNotNull(error)
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
            // Adding a map replaces any earlier code entry with this server code.
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf("code" to serverError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server codes map to a reason: for example, session_unavailable gives Unavailable,
            // and an unknown code gives RequestRejected.
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (serverError.code) {
                        "server_unavailable", "session_unavailable" -> "Unavailable"
                        "authentication_timeout" -> "TimedOut"
                        "rate_limited" -> "RateLimited"
                        "invalid_credentials" -> "InvalidCredentials"
                        "server_locked" -> "Locked"
                        "invalid_request" -> "InvalidRequest"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to serverError.code,
                ),
            )
        }
        // A pending cast 202 also ends here, for example as ApiException(status = 202, code =
        // cast_preparation_pending). The exchange then rethrows it without cleanup.
        throw ApiException(status = response.code, code = serverError.code, message = serverError.error)
    }
}
