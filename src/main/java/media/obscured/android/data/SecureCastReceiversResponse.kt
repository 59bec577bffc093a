/*
 * Turns an HTTP response into SecureCastReceivers or a thrown exception, recording diagnostics
 * along the way. It flags the shared Ref as received, reads a bounded body, and builds an
 * ErrorResponse for failed statuses or traced 202 replies. Diagnostics go to authentication,
 * first-protected-request and cast-session events, depending on the constructor flags and the
 * request's tags. Successful bodies are decoded. A 401 outside the authentication route clears the
 * session, and other errors end as ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class SecureCastReceiversResponse(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> SecureCastReceivers {
    override fun invoke(response: Response): SecureCastReceivers {
        // Set before any step that can throw, so the shared flag reads true even when this call
        // ends in an exception.
        responseReceived.element = true
        // Caps the body read at 262144 bytes (256 KiB); these same bytes are decoded again by each
        // parse and log step below.
        val bodyBytes = response.body?.byteStream().readBounded(262144)
        // A 202 on a traced cast request is treated as an error response.
        val castPreparationPending = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        // An unparsable error body falls back to a default ErrorResponse instead of throwing, so
        // error is non-null on every failure path.
        val error = if (!response.isSuccessful || castPreparationPending) {
            runCatching {
                responseJson.decodeFromString<ErrorResponse>(bodyBytes.decodeToString())
            }.getOrElse { ErrorResponse() }
        }
        else {
            null
        }
        // Authentication responses are logged before success or failure is decided, so failures
        // that later throw are still recorded.
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to (response.header("Content-Type") ?: ""),
                    "bodyLength" to bodyBytes.size,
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
        val castTrace = request.tag(CastRequestTrace::class.java)
        // Cast-session logging applies only off the authentication route, and only when the
        // request's trace or the diagnostics object has a non-blank cast attempt id.
        val shouldRecordApiApplicationEvent =
            !authenticationRoute &&
                (castTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())
        if (shouldRecordApiApplicationEvent) {
            // Evidence details from the request tag come first in the map sum, so same-named keys
            // from the literal map replace them.
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() +
                    mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to (castTrace?.clientRequestId ?: ""),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID")
                                ?: castTrace?.serverRequestId.orEmpty()
                        ),
                    ),
            )
        }
        if (response.isSuccessful && !castPreparationPending) {
            // Activity is recorded only for non-authentication requests that carried an
            // Authorization header.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // On decode failure, non-authentication routes rethrow the original error unchanged;
            // authentication routes log it, clear the session and wrap it.
            return runCatching {
                responseJson.decodeFromString<SecureCastReceivers>(bodyBytes.decodeToString())
            }.getOrElse { failure ->
                if (!authenticationRoute) {
                    throw failure
                }
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(failure, bodyBytes.decodeToString()) +
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to bodyBytes.size,
                            "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to
                                (SystemClock.elapsedRealtime() - started),
                        ),
                )
                // clearSession runs before the throw, so callers catching
                // AuthenticationResponseParseException see the session already cleared.
                api.clearSession()
                throw AuthenticationResponseParseException(failure)
            }
        }
        // Reached for any non-2xx status or a traced 202; error was set in both cases, so this
        // check holds.
        val serverError = requireNotNull(error)
        // The server code is appended to lastAuthenticationFailure, and
        // AuthenticationExpiredException replaces ApiException for this case.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure +=
                "code" to serverError.code
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Maps server codes to coarse reasons: for example, session_unavailable and
            // server_unavailable both become Unavailable, and any unlisted code becomes
            // RequestRejected.
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (serverError.code) {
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
                    "code" to serverError.code,
                ),
            )
        }
        // Every remaining failure ends here, including a traced 202, which surfaces as
        // ApiException with status 202 and the decoded or default code.
        throw ApiException(response.code, serverError.code, serverError.error)
    }
}
