/*
 * Converts a received response into a MediaMarker or an exception, and emits sign-in,
 * first-protected-request and cast diagnostics along the way. The body is read once and reused.
 * Success bodies decode as MediaMarker. Every other body decodes as ErrorResponse and ends in
 * AuthenticationExpiredException or ApiException. Marking responseReceived first lets
 * ExecuteJsonCall's catch blocks tell failures after arrival from earlier ones.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class ResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> MediaMarker {
    override fun invoke(response: Response): MediaMarker {
        responseReceived.element = true
        val body =
            response.body?.byteStream()
                .readBounded(262144)
        // A 202 on a cast request is not success. With a trace, it is decoded as ErrorResponse and
        // ends in ApiException(202, code). Without a trace, a 202 decodes as a MediaMarker.
        val castPending =
            response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
        val error =
            if (response.isSuccessful && !castPending) {
                null
            } else {
                // A body that is not a valid ErrorResponse falls back to the default instance, so
                // the status still drives the outcome.
                runCatching {
                    responseJson.decodeFromString(
                        ErrorResponse.serializer(),
                        body.decodeToString(),
                    )
                }.getOrDefault(ErrorResponse())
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
                ),
            )
        }
        // Only the single request that won the flag in ExecuteJsonCall records this.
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
        val cast = request.tag(CastRequestTrace::class.java)
        // Runs when the trace or the diagnostics hold a non-blank cast attempt id. In Kotlin map
        // addition the right-hand map wins, so these keys override same-named evidence details.
        // serverRequestId prefers the response header over the trace.
        if (!authenticationRoute && (cast?.castAttemptId.isNullOrBlank().not() || api.diagnostics.castAttemptId.isNotBlank())) {
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() +
                    mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to cast?.clientRequestId.orEmpty(),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID")
                                ?: cast?.serverRequestId.orEmpty()
                            ),
                    ),
            )
        }
        if (response.isSuccessful && !castPending) {
            if (!authenticationRoute && request.header("Authorization") != null) {
                // Activity is recorded before decoding, so the lease is refreshed even if the body
                // then fails to decode.
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching {
                responseJson.decodeFromString(MediaMarker.serializer(), body.decodeToString())
            }.getOrElse { cause ->
                // A sign-in response that cannot be decoded is treated as an
                // incompatible server contract; the half-created session is
                // discarded before the exception is rethrown.
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(
                            cause,
                            body.decodeToString(),
                        ) + mapOf(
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
                        ),
                    )
                    api.clearSession()
                    throw AuthenticationResponseParseException(cause)
                }
                // Outside sign-in, the decoding exception is rethrown unchanged.
                throw cause
            }
        }
        // error is null only on the success branch, which has already returned.
        val payload = requireNotNull(error)
        // A 401 on a protected request overwrites any earlier code in lastAuthenticationFailure,
        // clears the session and reports expiry. A sign-in 401 is mapped below instead.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure =
                api.lastAuthenticationFailure + mapOf("code" to payload.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // For example, rate_limited becomes RateLimited, and any unlisted code becomes
            // RequestRejected.
            val reason =
                when (payload.code) {
                    "invalid_credentials" -> "InvalidCredentials"
                    "invalid_request" -> "InvalidRequest"
                    "rate_limited" -> "RateLimited"
                    "authentication_timeout" -> "TimedOut"
                    "session_unavailable", "server_unavailable" -> "Unavailable"
                    "server_locked" -> "Locked"
                    else -> "RequestRejected"
                }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf("reason" to reason, "status" to response.code, "code" to payload.code),
            )
        }
        // Pending cast preparations also leave here, as ApiException with status 202.
        throw ApiException(response.code, payload.code, payload.error)
    }
}
