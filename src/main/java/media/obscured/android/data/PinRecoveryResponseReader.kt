/*
 * Turns an HTTP response into a PinRecoveryResponse or throws. It sets the shared flag that a
 * response arrived, reads a bounded body and decides whether the response counts as success. Along
 * the way it records diagnostics for authentication routes, for the first protected request and
 * for requests tied to a cast attempt. On success it extends the session activity lease for
 * authenticated non-authentication calls and decodes the body, and a decode failure on an
 * authentication route clears the session. On failure, a 401 outside authentication clears the
 * session and signals expiry, while every other error becomes an ApiException, with authentication
 * failures logged first under a mapped reason.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class PinRecoveryResponseReader(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
    private val scope: CoroutineScope,
) : (Response) -> PinRecoveryResponse {

    override fun invoke(response: Response): PinRecoveryResponse {
        // This flag is set first so that the caller sharing the reference can tell a response
        // arrived, even if reading or parsing below throws.
        responseReceived.element = true
        // Response bodies are read up to 256 KiB.
        val body = response.body?.byteStream().readBounded(262_144)
        // A 202 on a cast-traced request means preparation is still pending, so it is treated as a
        // failure: such a response ends in an ApiException with status 202 rather than a parsed
        // result.
        val castPreparationPending =
            response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        // error is null exactly when the response counts as success, and the requireNotNull
        // further down relies on this.
        val error =
            if (response.isSuccessful && !castPreparationPending) {
                null
            } else {
                val parse: Result<ErrorResponse> = runCatching {
                    responseJson.decodeFromString(
                        ErrorResponse.serializer(),
                        body.decodeToString()
                    )
                }
                // A body that is empty or is not valid error JSON falls back to a default
                // ErrorResponse instead of throwing.
                parse.getOrElse { ErrorResponse() }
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started)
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started)
                )
            )
        }
        val trace = request.tag(CastRequestTrace::class.java)
        // Cast diagnostics are recorded only for non-authentication requests, and only when either
        // the request trace or the diagnostics holder carries a non-blank cast attempt id.
        if (
            !authenticationRoute &&
            (
                trace?.castAttemptId?.isNotBlank() == true ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) {
            // Evidence is read from the response's request, which OkHttp may have replaced during
            // redirects or retries; absent evidence adds no extra details.
            val casting = response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty()
            api.diagnostics
                .record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    casting + mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to trace?.clientRequestId.orEmpty(),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID")
                                ?: trace?.serverRequestId.orEmpty()
                            )
                    )
                )
        }
        if (response.isSuccessful && !castPreparationPending) {
            // Only authenticated non-authentication calls extend the session activity lease, which
            // is timestamped with the monotonic elapsed-realtime clock.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(
                    SystemClock.elapsedRealtime()
                )
            }
            val parse: Result<PinRecoveryResponse> = runCatching {
                responseJson.decodeFromString(
                    PinRecoveryResponse.serializer(),
                    body.decodeToString()
                )
            }
            // On an authentication route, a malformed success body is logged, the session is
            // cleared and the failure is wrapped; elsewhere the original decode failure is
            // rethrown unchanged.
            return parse.getOrElse { failure ->
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(failure, body.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started)
                        )
                    )
                    api.clearSession()
                    throw AuthenticationResponseParseException(failure)
                }
                throw failure
            }
        }
        // Reaching here means the response did not count as success, so error was either decoded
        // or defaulted and is non-null.
        val resolvedError = requireNotNull(error)
        // A 401 on a protected route records the server code, clears the session and throws an
        // expiry exception instead of a generic ApiException.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure += mapOf("code" to resolvedError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Server error codes map to a diagnostic reason, and any code not listed becomes
            // RequestRejected.
            val reason = when (resolvedError.code) {
                "authentication_timeout" -> "TimedOut"
                "invalid_credentials" -> "InvalidCredentials"
                "server_locked" -> "Locked"
                "rate_limited" -> "RateLimited"
                "invalid_request" -> "InvalidRequest"
                "server_unavailable", "session_unavailable" -> "Unavailable"
                else -> "RequestRejected"
            }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to reason,
                    "status" to response.code,
                    "code" to resolvedError.code
                )
            )
        }
        // Every non-success path that did not throw above ends here, carrying the HTTP status, the
        // server code and the error text.
        throw ApiException(response.code, resolvedError.code, resolvedError.error)
    }
}
