/*
 * Turns the HTTP response to a session request into either a decoded AuthenticatedSession or a
 * thrown exception, recording diagnostics along the way. The body is read once, and an
 * ErrorResponse is derived for any non-success response or traced 202. Diagnostic events for
 * authentication routes, first protected requests and cast-related requests are all recorded
 * before the outcome is decided. Success records session activity; a 401 on a protected route, or
 * an unparseable login response, clears the session before throwing.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

private class ValidateSessionResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> Any? {
    override fun invoke(response: Response): Any? {
        // Set first, so the shared flag shows a response arrived even if reading, decoding or
        // diagnostics below throw.
        responseReceived.element = true
        // The single bounded read is reused for error decoding, body lengths and session decoding.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 on a traced cast request is handled as an error response.
        val accepted = response.code == 202 &&
            request.tag(CastRequestTrace::class.java) != null
        // error stays null only for a success that is not an accepted cast response; otherwise an
        // undecodable body falls back to a default ErrorResponse, so every failure path has a
        // non-null error.
        val error = if (response.isSuccessful && !accepted) null else runCatching {
            responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
        }.getOrDefault(ErrorResponse())
        if (authenticationRoute) api.diagnostics.record(
            "Authentication",
            "Response",
            mapOf(
                "responseReceived" to true,
                "status" to response.code,
                "contentType" to response.header("Content-Type").orEmpty(),
                "bodyLength" to body.size,
                "code" to (error?.code ?: "success"),
                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                "elapsedRequestMs" to
                    (SystemClock.elapsedRealtime() - started),
            ),
        )
        if (firstProtectedRequest) api.diagnostics.record(
            "Authentication",
            "FirstProtectedRequest",
            mapOf(
                "path" to request.url.encodedPath,
                "status" to response.code,
                "code" to (error?.code ?: "success"),
                "elapsedRequestMs" to
                    (SystemClock.elapsedRealtime() - started),
            ),
        )
        val trace = request.tag(CastRequestTrace::class.java)
        // Cast diagnostics cover non-authentication routes whose trace has a non-blank
        // castAttemptId, or that run while diagnostics holds one; the server request id prefers
        // the response header over the trace value.
        if (!authenticationRoute && (
                !trace?.castAttemptId.isNullOrBlank() ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) api.diagnostics.record(
            "CastingSession",
            "ApiApplicationResponse",
            response.request.tag(CastRequestEvidence::class.java)
                ?.details.orEmpty() + mapOf(
                "requestPath" to
                    diagnosticRequestPath(request.url.encodedPath),
                "method" to request.method,
                "status" to response.code,
                "code" to (error?.code ?: "success"),
                "clientRequestId" to trace?.clientRequestId.orEmpty(),
                "serverRequestId" to (
                    response.header("X-Obscured-Request-ID")
                        ?: trace?.serverRequestId.orEmpty()
                    ),
            ),
        )
        if (response.isSuccessful && !accepted) {
            // Only requests that carry an Authorization header and are not on the authentication
            // route count as session activity.
            if (!authenticationRoute &&
                request.header("Authorization") != null
            ) api.sessionActivityLease
                .recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            // The decoded session is the return value; a parse failure is rethrown raw on
            // protected routes, while authentication routes record details, clear the session and
            // wrap it.
            return runCatching {
                responseJson.decodeFromString<AuthenticatedSession>(
                    body.decodeToString(),
                )
            }.getOrElse { parseFailure ->
                if (!authenticationRoute) throw parseFailure
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(
                        parseFailure,
                        body.decodeToString(),
                    ) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to body.size,
                        "requestId" to response.header("X-Obscured-Request-ID")
                            .orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to
                            (SystemClock.elapsedRealtime() - started),
                    ),
                )
                api.clearSession()
                throw AuthenticationResponseParseException(parseFailure)
            }
        }
        // Cannot fail: reaching here means the success branch was skipped, so error was computed
        // above.
        val responseError = requireNotNull(error)
        // A 401 on the authentication route is not treated as expiry; it falls through to the
        // Failed event and ApiException.
        if (
            response.code == 401 &&
            !authenticationRoute
        ) {
            // Adds the server code to the existing failure map, replacing any earlier code entry.
            api.lastAuthenticationFailure = api.lastAuthenticationFailure +
                mapOf(
                    "code" to responseError.code,
                )
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        // Codes map to coarse reasons, e.g. both server_unavailable and session_unavailable become
        // Unavailable, and any unlisted code becomes RequestRejected.
        if (authenticationRoute) api.diagnostics.record(
            "Authentication",
            "Failed",
            mapOf(
                "reason" to when (responseError.code) {
                    "invalid_credentials" -> "InvalidCredentials"
                    "authentication_timeout" -> "TimedOut"
                    "server_locked" -> "Locked"
                    "rate_limited" -> "RateLimited"
                    "server_unavailable" -> "Unavailable"
                    "session_unavailable" -> "Unavailable"
                    "invalid_request" -> "InvalidRequest"
                    else -> "RequestRejected"
                },
                "status" to response.code,
                "code" to responseError.code,
            ),
        )
        // Every remaining failure ends here, including a traced 202, which throws with status 202.
        throw ApiException(response.code, responseError.code, responseError.error)
    }
}
