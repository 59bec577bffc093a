/*
 * Turns one HTTP response into a string-to-boolean map or throws a typed exception. It reads a
 * bounded body and decides whether that body is an error. It then records authentication,
 * first-protected-request and cast-session diagnostics before parsing. The shared responseReceived
 * flag is set first so the caller's failure reports can see that a response arrived.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

/**
 * Implementing the function type lets an instance be passed directly as the response callback.
 */
internal class StopPlaybackResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> Map<String, Boolean> {
    override fun invoke(response: Response): Map<String, Boolean> {
        responseReceived.element = true
        // The body is read with a 262144-byte limit. Its size is reported as bodyLength in
        // diagnostics.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 on a cast request carries an error body instead of the expected payload.
        val castPreparationAccepted = response.code == 202 &&
            request.tag<CastRequestTrace>() != null
        // If the error body cannot be parsed, a default ErrorResponse is used instead. An
        // unreadable body still produces an error.
        val error = if (!response.isSuccessful || castPreparationAccepted) {
            runCatching {
                responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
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
                    "contentType" to (response.header("Content-Type") ?: ""),
                    "bodyLength" to body.size,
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
        val castTrace = request.tag<CastRequestTrace>()
        // Cast diagnostics are recorded only for non-authentication requests, and only when the
        // trace or the diagnostics holds a non-blank cast attempt id. serverRequestId prefers the
        // response header over the trace value.
        if (!authenticationRoute && (
                castTrace?.castAttemptId?.isNotBlank() == true ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) {
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag<CastRequestEvidence>()?.details.orEmpty() + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (
                        response.header("X-Obscured-Request-ID")
                            ?: castTrace?.serverRequestId.orEmpty()
                        ),
                ),
            )
        }
        if (response.isSuccessful && !castPreparationAccepted) {
            val authorization = request.header("Authorization")
            // Only successful protected requests extend the session activity lease.
            if (!authenticationRoute && authorization != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching {
                responseJson.decodeFromString<Map<String, Boolean>>(body.decodeToString())
            }.getOrElse { exception ->
                if (!authenticationRoute) throw exception
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(exception, body.decodeToString()) +
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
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
        // Reaching this point means the response was unsuccessful or a traced 202. Both cases set
        // error above, so it is non-null here.
        val apiError = requireNotNull(error)
        // A 401 on a protected request appends the error code to the last failure and clears the
        // session.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure += mapOf("code" to apiError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server codes map to diagnostic reasons, for example server_locked becomes Locked and
            // an unknown code becomes RequestRejected.
            val reason = when (apiError.code) {
                "invalid_credentials" -> "InvalidCredentials"
                "server_locked" -> "Locked"
                "rate_limited" -> "RateLimited"
                "authentication_timeout" -> "TimedOut"
                "session_unavailable", "server_unavailable" -> "Unavailable"
                "invalid_request" -> "InvalidRequest"
                else -> "RequestRejected"
            }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf("reason" to reason, "status" to response.code, "code" to apiError.code),
            )
        }
        // Every remaining error ends as ApiException, including a traced 202. The caller checks
        // that exception for cast_preparation_pending.
        throw ApiException(response.code, apiError.code, apiError.error)
    }
}
