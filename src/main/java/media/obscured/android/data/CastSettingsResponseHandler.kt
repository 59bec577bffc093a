/*
 * Turns an OkHttp response into CastSettings or throws, serving both the authentication route and
 * ordinary protected calls. It marks the shared received flag and reads the body once. It decodes
 * an ErrorResponse for failures and for a 202 on a traced cast request. It then records
 * diagnostics chosen by the constructor flags: authentication response, first protected request,
 * and cast-session response. A successful body is decoded as CastSettings, and a parse failure on
 * the authentication route clears the api session and is wrapped. Other failures end in
 * AuthenticationExpiredException for a 401 off the authentication route, and ApiException
 * otherwise.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

internal class CastSettingsResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> CastSettings {
    override fun invoke(response: Response): CastSettings {
        // Set before any decoding or throwing, so the caller's shared flag is true even when this
        // method throws.
        responseReceived.element = true
        // The byte array is reused for error decoding, success decoding and the bodyLength
        // diagnostics.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 on a traced cast request is handled like an error response.
        val deferredCastAccepted = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        // Non-null exactly when the response is unsuccessful or a traced 202. An undecodable error
        // body yields a default ErrorResponse instead of throwing.
        val error = if (response.isSuccessful && !deferredCastAccepted) {
            null
        } else {
            runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }
                .getOrElse { ErrorResponse() }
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
                    "requestId" to
                        response.header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to
                        (SystemClock.elapsedRealtime() - started),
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
        // Cast-session diagnostics apply only off the authentication route, and only when the
        // trace or the diagnostics object holds a non-blank castAttemptId.
        if (
            !authenticationRoute &&
                (trace?.castAttemptId?.isNotBlank() == true ||
                    api.diagnostics.castAttemptId.isNotBlank())
        ) {
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (response.request.tag(CastRequestEvidence::class.java)?.details ?: emptyMap()) +
                    mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to trace?.clientRequestId.orEmpty(),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId.orEmpty()
                            ),
                    ),
            )
        }
        if (response.isSuccessful && !deferredCastAccepted) {
            // The activity lease is touched only for non-authentication requests that sent an
            // Authorization header.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(
                    SystemClock.elapsedRealtime(),
                )
            }
            return runCatching {
                responseJson.decodeFromString(CastSettings.serializer(), body.decodeToString())
            }
                .getOrElse { exception ->
                    if (!authenticationRoute) {
                        throw exception
                    }
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(exception, body.decodeToString()) +
                                mapOf(
                                    "responseReceived" to true,
                                    "status" to response.code,
                                    "bodyLength" to body.size,
                                    "requestId" to
                                        response.header(
                                            "X-Obscured-Request-ID",
                                        ).orEmpty(),
                                    "schemaVersion" to "auth-session-v1",
                                    "clientVersion" to "0.38.1-poc42a",
                                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                    "serverVersion" to api.endpoint.productVersion,
                                    "serverBuild" to api.endpoint.buildCommit,
                                    "elapsedRequestMs" to
                                        (SystemClock.elapsedRealtime() - started),
                                ),
                        )
                    // The session is cleared before throwing, so a malformed authentication
                    // response leaves no session behind.
                    api.clearSession()
                    throw AuthenticationResponseParseException(exception)
                }
        }
        // Cannot fail here, because every success path has already returned or thrown. For
        // example, a traced 202 skips the success branch and has a decoded error.
        val problem = requireNotNull(error)
        // A 401 on the authentication route is treated as a credential failure and falls through
        // to the Failed record. Elsewhere, map plus replaces any earlier code entry.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure =
                api.lastAuthenticationFailure + mapOf("code" to problem.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to
                        when (problem.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "rate_limited" -> "RateLimited"
                            "server_locked" -> "Locked"
                            "authentication_timeout" -> "TimedOut"
                            "invalid_request" -> "InvalidRequest"
                            "session_unavailable", "server_unavailable" -> "Unavailable"
                            else -> "RequestRejected"
                        },
                    "status" to response.code,
                    "code" to problem.code,
                ),
            )
        }
        // Reached for every remaining failure, including a traced 202, which surfaces with status
        // 202.
        throw ApiException(response.code, problem.code, problem.error)
    }
}
