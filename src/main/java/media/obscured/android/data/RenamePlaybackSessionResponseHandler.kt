/*
 * Turns an OkHttp response into a SavedPlaybackSession or throws a typed exception, recording
 * diagnostics on the way. Each call sets the shared BooleanRef, reads the body once, and derives
 * an error for a non-success status or for a 202 on a cast-traced request. It then records
 * authentication, first-protected-request and casting events before choosing an outcome. A success
 * is decoded, while a 401 outside authentication routes clears the session, and every other
 * failure ends in an exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class RenamePlaybackSessionResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> SavedPlaybackSession {
    override fun invoke(response: Response): SavedPlaybackSession {
        // Set first, so the caller can tell that a response arrived even when a later step throws.
        responseReceived.element = true
        // The body is held as a byte array so that it can be decoded and measured several times
        // below.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 counts as success by status, but on a request tagged with CastRequestTrace it
        // carries no saved session, so it is handled as an error.
        val castAcceptedWithoutSavedSession = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        val error = if (!response.isSuccessful || castAcceptedWithoutSavedSession) {
            // If the body is not valid error JSON, a default ErrorResponse is used, so error is
            // never null on the failure paths.
            responseJson.runCatching {
                decodeFromString(
                    ErrorResponse.serializer(),
                    body.decodeToString(),
                )
            }.getOrDefault(ErrorResponse())
        } else {
            null
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
                    "bodyLength" to body.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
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
        val trace = request.tag(CastRequestTrace::class.java)
        // Casting diagnostics are only recorded outside authentication routes, and only when
        // either the request trace or the diagnostics object holds a non-blank cast attempt id.
        if (!authenticationRoute && (!trace?.castAttemptId.isNullOrBlank() || api.diagnostics.castAttemptId.isNotBlank())) {
            val requestEvidence = response.request.tag(CastRequestEvidence::class.java)
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (requestEvidence?.details ?: emptyMap()) + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to trace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (response.header("X-Obscured-Request-ID")
                        ?: trace?.serverRequestId.orEmpty()),
                ),
            )
        }
        if (response.isSuccessful && !castAcceptedWithoutSavedSession) {
            // The activity lease is renewed only for successful non-authentication requests that
            // carried an Authorization header.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return responseJson
                .runCatching { decodeFromString(SavedPlaybackSession.serializer(), body.decodeToString()) }
                .getOrElse { cause ->
                    if (!authenticationRoute) {
                        // Outside authentication routes the raw decode error propagates and the
                        // session is left intact.
                        throw cause
                    }
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(cause, body.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                        ),
                    )
                    // On authentication routes a body that cannot be parsed clears the session
                    // before the wrapped exception is thrown.
                    api.clearSession()
                    throw AuthenticationResponseParseException(cause)
                }
        }
        // Reaching here means the response was unsuccessful or was a cast-traced 202, and both
        // cases set error.
        val serverError = requireNotNull(error)
        // For example, a 401 on an ordinary call appends its code to lastAuthenticationFailure,
        // clears the session and throws AuthenticationExpiredException, while a 401 on an
        // authentication route falls through to the reason mapping.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + ("code" to serverError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server codes map to a diagnostic reason: "session_unavailable" becomes
            // "Unavailable", and any unknown code becomes "RequestRejected".
            val reason = when (serverError.code) {
                "invalid_request" -> "InvalidRequest"
                "rate_limited" -> "RateLimited"
                "invalid_credentials" -> "InvalidCredentials"
                "authentication_timeout" -> "TimedOut"
                "server_locked" -> "Locked"
                "server_unavailable", "session_unavailable" -> "Unavailable"
                else -> "RequestRejected"
            }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf("reason" to reason, "status" to response.code, "code" to serverError.code),
            )
        }
        // Every remaining failure, including authentication failures after they are logged,
        // surfaces as an ApiException with the HTTP status and the server's code and message.
        throw ApiException(response.code, serverError.code, serverError.error)
    }
}
