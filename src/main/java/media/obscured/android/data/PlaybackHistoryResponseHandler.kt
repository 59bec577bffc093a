/*
 * Serves as the response callback for awaitCancellable, turning an OkHttp response into a
 * PlaybackCheckpoint or an exception. The body is read once, with a bound, and reused for error
 * decoding, diagnostics and checkpoint decoding. The handler first decides whether the response is
 * a success, then records the authentication, first-protected-request and cast-session diagnostics
 * that apply. It then either decodes the checkpoint or throws. It writes the responseReceived flag
 * shared with the exchange function and may clear the api session.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class PlaybackHistoryResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> PlaybackCheckpoint {
    override fun invoke(response: Response): PlaybackCheckpoint {
        // This is set before anything else, so a later failure in this method or while reading the
        // body is reported with responseReceived true.
        responseReceived.element = true
        // At most 262144 bytes are kept. Every bodyLength recorded below is the size after this
        // bound.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 on a cast request means preparation is still pending and is handled as an error response.
        val acceptedCastPreparation = response.code == 202 &&
            request.tag(CastRequestTrace::class.java) != null
        // error is null only on a real success. An error body that cannot be decoded falls back to
        // a default ErrorResponse, so the code is still available for diagnostics and the thrown
        // ApiException.
        val error = if (response.isSuccessful && !acceptedCastPreparation) {
            null
        } else {
            runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }
                .getOrDefault(ErrorResponse())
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                )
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
                )
            )
        }
        val castTrace = request.tag(CastRequestTrace::class.java)
        // The cast diagnostic is recorded for non-authentication requests whose trace has a
        // non-blank attempt id. It is also recorded whenever diagnostics holds an active cast
        // attempt id, even with no trace tag.
        if (
            !authenticationRoute &&
            (
                (castTrace != null &&
                    !castTrace.castAttemptId.isNullOrBlank()) ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) {
            // Evidence is taken from the request attached to the response. On a key clash, the
            // fields added after the plus replace the evidence values, and the response header
            // wins over the traced serverRequestId.
            val evidence = response.request.tag(CastRequestEvidence::class.java)
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (evidence?.details ?: emptyMap()) +
                    mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to (castTrace?.clientRequestId ?: ""),
                        "serverRequestId" to (response.header("X-Obscured-Request-ID")
                            ?: castTrace?.serverRequestId.orEmpty()),
                    )
            )
        }
        if (response.isSuccessful && !acceptedCastPreparation) {
            // Activity is recorded before parsing, so an authenticated success still refreshes the
            // session lease even if the checkpoint fails to parse.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching<PlaybackCheckpoint> {
                responseJson.decodeFromString(
                    body.decodeToString(),
                )
            }.getOrElse { parseFailure ->
                if (!authenticationRoute) {
                    // Outside the authentication route a parse failure propagates as is, reaching
                    // the exchange function's general catch.
                    throw parseFailure
                }
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(parseFailure, body.decodeToString()) +
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        )
                )
                // On the authentication route an unparsable success clears the session before
                // throwing, so no partial session survives.
                api.clearSession()
                throw AuthenticationResponseParseException(parseFailure)
            }
        }
        // error is non-null here because every path with a null error returned or threw above.
        val decoded =
            requireNotNull(error)
        // A 401 on a protected request appends the server code to lastAuthenticationFailure,
        // clears the session and signals expiry instead of an ApiException.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure =
                api.lastAuthenticationFailure + mapOf("code" to decoded.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server codes are mapped to coarse reasons. For example, session_unavailable becomes
            // Unavailable, and any unlisted code becomes RequestRejected.
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (decoded.code) {
                        "authentication_timeout" -> "TimedOut"
                        "server_unavailable", "session_unavailable" -> "Unavailable"
                        "server_locked" -> "Locked"
                        "invalid_credentials" -> "InvalidCredentials"
                        "rate_limited" -> "RateLimited"
                        "invalid_request" -> "InvalidRequest"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to decoded.code,
                )
            )
        }
        // Every remaining error ends here, including a 202 pending cast preparation, whose status
        // and code the exchange function checks to skip cleanup.
        throw ApiException(response.code, decoded.code, decoded.error)
    }
}
