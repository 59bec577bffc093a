/*
 * Turns an OkHttp response into a LogicalFolderTree or an exception, recording diagnostics along
 * the way. The body is read once, then an ErrorResponse is decoded for anything other than a plain
 * success. A 202 on a request tagged with CastRequestTrace counts as unfinished cast preparation,
 * not success. Diagnostics are written for authentication routes, for the first protected request
 * and for requests tied to a cast attempt. Failures can clear the session and raise typed
 * exceptions, depending on route and status.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

class LogicalFoldersResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> LogicalFolderTree {
    override fun invoke(response: Response): LogicalFolderTree {
        // The flag is shared with the caller through the Ref; it is set first, so every diagnostic
        // below reports it as true.
        responseReceived.element = true
        // The body is read once with a limit of 262144 bytes (256 KiB), and this byte array is
        // reused for all decoding below.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 on a cast request is not treated as a completed response.
        val castPreparationPending = response.code == 202 &&
            request.tag(CastRequestTrace::class.java) != null
        // The error is null only for a plain success; for example, a 202 with a cast trace still
        // decodes an ErrorResponse. Malformed JSON falls back to a default ErrorResponse.
        val error = when {
            response.isSuccessful && !castPreparationPending -> null
            else -> runCatching {
                responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
            }.getOrElse { ErrorResponse() }
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
                    "bodyLength" to body.size,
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
        }
        val castTrace = request.tag(CastRequestTrace::class.java)
        // Prefers the trace's attempt id, then the diagnostics' id; when both are blank, no cast
        // diagnostic is recorded.
        val castAttemptId =
            castTrace?.castAttemptId?.takeIf { it.isNotBlank() }
                ?: api.diagnostics.castAttemptId.takeIf { it.isNotBlank() }
        if (!authenticationRoute && castAttemptId != null) {
            // Evidence comes from the request as sent; its details come first, so on a duplicate
            // key the fixed entries after the plus win.
            val requestEvidence = response.request.tag(CastRequestEvidence::class.java)
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (requestEvidence?.details ?: emptyMap()) +
                    mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to (castTrace?.clientRequestId ?: ""),
                        "serverRequestId" to
                            (response.header("X-Obscured-Request-ID")
                                ?: castTrace?.serverRequestId.orEmpty()),
                    ),
            )
        }
        if (response.isSuccessful && !castPreparationPending) {
            // Only non-authentication requests that carried an Authorization header extend the
            // session activity lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // A parse failure on an authentication route is logged, clears the session and is
            // wrapped; on other routes the original error is rethrown.
            return runCatching {
                responseJson.decodeFromString<LogicalFolderTree>(body.decodeToString())
            }.getOrElse { error ->
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(error, body.decodeToString()) +
                            mapOf(
                                "responseReceived" to responseReceived.element,
                                "status" to response.code,
                                "bodyLength" to body.size,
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
                throw error
            }
        }
        // Reaching here means a non-success or a pending cast, and in both cases the error was
        // decoded above, so it cannot be null.
        requireNotNull(error)
        // A 401 on a non-authentication route records the error code and ends the session; a 401
        // on an authentication route instead falls through to the Failed diagnostic.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + ("code" to error.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Both session_unavailable and server_unavailable map to Unavailable, and any unlisted
            // code becomes RequestRejected.
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to
                        when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "rate_limited" -> "RateLimited"
                            "server_locked" -> "Locked"
                            "session_unavailable" -> "Unavailable"
                            "invalid_request" -> "InvalidRequest"
                            "server_unavailable" -> "Unavailable"
                            "authentication_timeout" -> "TimedOut"
                            else -> "RequestRejected"
                        },
                    "status" to response.code,
                    "code" to error.code,
                ),
            )
        }
        // Every remaining failure ends here, including a pending cast 202, which surfaces as an
        // ApiException with status 202.
        throw ApiException(response.code, error.code, error.error)
    }
}
