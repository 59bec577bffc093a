package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class BasicCastResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> BasicCastCreated {
    override fun invoke(response: Response): BasicCastCreated {
        // Set before the body is read, so the caller sees that a response arrived even if reading
        // or parsing below throws.
        responseReceived.element = true
        // At most 262144 bytes of the body are read; bodyLength reports the bounded size.
        val bytes = response.body?.byteStream().readBounded(262144)
        // A 202 on a traced cast request is handled as an error response, not a success.
        val accepted = response.code == 202 &&
            request.tag(CastRequestTrace::class.java) != null
        val error = if (response.isSuccessful && !accepted) {
            null
        } else {
            // An unparseable error body becomes a default ErrorResponse, so error is non-null on
            // every non-success path, which requireNotNull below relies on.
            runCatching {
                responseJson.decodeFromString(ErrorResponse.serializer(), bytes.decodeToString())
            }.getOrDefault(ErrorResponse())
        }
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
        val castTrace = request.tag(CastRequestTrace::class.java)
        val diagnosticAttemptId = castTrace?.castAttemptId
        // Cast diagnostics are recorded only outside the authentication route, and only when the
        // trace or the diagnostics holds a non-blank attempt id.
        if (!authenticationRoute && (
                diagnosticAttemptId?.isNotBlank() == true ||
                    api.diagnostics.castAttemptId.isNotBlank()
                )
        ) {
            val requestDetails = response.request.tag(CastRequestEvidence::class.java)
                ?.details
                .orEmpty()

            // Keys in the map on the right override matching keys from requestDetails.
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                requestDetails + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (
                        response.header("X-Obscured-Request-ID")
                            ?: castTrace?.serverRequestId
                            ?: ""
                        ),
                ),
            )
        }

        if (response.isSuccessful && !accepted) {
            // Only authenticated, non-authentication requests extend the session activity lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            val result = runCatching {
                responseJson.decodeFromString(BasicCastCreated.serializer(), bytes.decodeToString())
            }
            // Outside the authentication route the parse failure is rethrown unchanged; on it, the
            // failure is recorded, the session cleared and the error wrapped.
            result.exceptionOrNull()?.let { parsingFailure ->
                if (!authenticationRoute) throw parsingFailure
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(parsingFailure, bytes.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to bytes.size,
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
                api.clearSession()
                throw AuthenticationResponseParseException(parsingFailure)
            }
            return result.getOrThrow()
        }

        val apiError = requireNotNull(error)
        // A 401 on the authentication route does not clear the session here; it falls through to
        // the reason mapping.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure = api.lastAuthenticationFailure +
                mapOf("code" to apiError.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Any code not listed is reported as RequestRejected.
            val reason = when (apiError.code) {
                "invalid_credentials" -> "InvalidCredentials"
                "server_locked" -> "Locked"
                "rate_limited" -> "RateLimited"
                "server_unavailable", "session_unavailable" -> "Unavailable"
                "authentication_timeout" -> "TimedOut"
                "invalid_request" -> "InvalidRequest"
                else -> "RequestRejected"
            }
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to reason,
                    "status" to response.code,
                    "code" to apiError.code,
                ),
            )
        }
        // Every non-success response ends here, after its diagnostics are recorded.
        throw ApiException(response.code, apiError.code, apiError.error)
    }
}
