/*
 * Turns an OkHttp response into a decoded map of strings to booleans, or into a typed exception.
 * It first marks the shared flag that a response arrived and reads the body up to a size cap. It
 * then decodes an ErrorResponse when the status is unsuccessful, or when a cast request gets a
 * 202. Next it records diagnostics for authentication routes, the first protected request and
 * active cast attempts. Finally it either parses the success body or throws, clearing the session
 * for expired credentials and authentication parse failures.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

class AuthenticatedServerApiLogoutResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> Map<String, Boolean> {
    override fun invoke(response: Response): Map<String, Boolean> {
        // This is set before the body is read. A failure while reading the body is therefore still
        // reported as having had a response.
        responseReceived.element = true
        // The body is read with a cap of 262144 bytes, which is 256 KiB.
        val text = response.body?.byteStream().readBounded(262144)
        // A 202 on a cast request is still handled as an error response
        val accepted = response.code == 202 &&
            request.tag(CastRequestTrace::class.java) != null
        // An error body that cannot be decoded falls back to a default ErrorResponse. This keeps
        // error non-null for every non-success path below.
        val error = if (!response.isSuccessful || accepted) {
            runCatching { responseJson.decodeFromString<ErrorResponse>(text.decodeToString()) }
                .getOrDefault(ErrorResponse())
        } else null
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to (response.header("Content-Type").orEmpty()),
                    "bodyLength" to text.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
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
        val castTrace = request.tag(CastRequestTrace::class.java)
        // Logged for non-authentication requests when either the trace or the diagnostics holds a
        // non-blank cast attempt id. Any tagged CastRequestEvidence details are merged first, so
        // the fields listed here override matching keys. The response's request-id header is
        // preferred over the trace's server request id.
        if (!authenticationRoute &&
            ((castTrace?.castAttemptId?.isNotBlank() == true) || api.diagnostics.castAttemptId.isNotBlank())
        ) {
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (response.request.tag(CastRequestEvidence::class.java)
                    ?.details.orEmpty()) + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to (castTrace?.clientRequestId.orEmpty()),
                    "serverRequestId" to
                        (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId.orEmpty()),
                ),
            )
        }
        if (response.isSuccessful && !accepted) {
            // Only authenticated, non-authentication-route successes extend the session activity
            // lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // On non-authentication routes a parse failure is rethrown, and the caller schedules
            // cast cleanup. On authentication routes it is recorded, the session is cleared, and
            // an AuthenticationResponseParseException is thrown instead.
            return runCatching {
                responseJson.decodeFromString<Map<String, Boolean>>(text.decodeToString())
            }.getOrElse { error ->
                if (!authenticationRoute) throw error
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(error, text.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to text.size,
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
                api.clearSession()
                throw AuthenticationResponseParseException(error)
            }
        }
        // This cannot fail here, because error is only null for a non-202 success, and that case
        // has already returned.
        val safeError = requireNotNull(error)
        // A 401 counts as session expiry only off the authentication route. The error code is
        // appended to lastAuthenticationFailure before the session is cleared. A 401 on the
        // authentication route falls through to the Failed record below.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf("code" to safeError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server codes are mapped to a coarse reason; for example, "server_locked" gives
            // "Locked". Both server_unavailable and session_unavailable give "Unavailable", and
            // any unlisted code gives "RequestRejected".
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (safeError.code) {
                        "rate_limited" -> "RateLimited"
                        "authentication_timeout" -> "TimedOut"
                        "server_unavailable" -> "Unavailable"
                        "invalid_credentials" -> "InvalidCredentials"
                        "server_locked" -> "Locked"
                        "session_unavailable" -> "Unavailable"
                        "invalid_request" -> "InvalidRequest"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to safeError.code,
                ),
            )
        }
        // A cast request answered 202 also ends here, for example ApiException(202,
        // "cast_preparation_pending", ...). The caller then skips cleanup for it.
        throw ApiException(response.code, safeError.code, safeError.error)
    }
}
