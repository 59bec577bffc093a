/*
 * Turns one HTTP response into a MediaSkipScene or throws. It flags the shared BooleanRef as
 * received, reads the body once, and decodes an ErrorResponse for failures and traced 202s. It
 * records authentication, first-protected-request and cast diagnostics from that error before any
 * success parsing. A 401 outside the authentication route, or an unparsable authentication success
 * body, clears the session before throwing. Every other failure ends as an ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class AddSkipSceneResponseReader(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> MediaSkipScene {

    override fun invoke(response: Response): MediaSkipScene {
        responseReceived.element = true
        // The body stream can be consumed only once, so these bounded bytes are reused for both
        // error and success decoding.
        val bytes = response.body?.byteStream().readBounded(262_144)
        val castTrace = request.tag(CastRequestTrace::class.java)
        // A 202 on a traced cast request is handled like an error response.
        val accepted = response.code == 202 && castTrace != null
        // error is null exactly when the body is to be parsed as a skip scene; an undecodable
        // error body falls back to a default ErrorResponse so later steps always have one.
        val error = if (response.isSuccessful && !accepted) {
            null
        } else {
            runCatching { responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString()) }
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
        // Cast telemetry applies when the request's trace has a non-blank castAttemptId or
        // diagnostics already hold one; authentication responses are excluded below.
        val castTelemetryRoute = !castTrace?.castAttemptId.isNullOrBlank() ||
            api.diagnostics.castAttemptId.isNotBlank()
        if (!authenticationRoute && castTelemetryRoute) {
            // Evidence details come first, so the fixed keys on the right of + replace any
            // same-named keys from the evidence.
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag(CastRequestEvidence::class.java)
                    ?.details
                    .orEmpty() +
                    mapOf(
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
        val skipScene = if (response.isSuccessful && !accepted) {
            // Only authenticated, non-authentication requests extend the session activity lease,
            // stamped with the monotonic elapsedRealtime clock.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            val parsed = runCatching {
                responseJson.decodeFromString<MediaSkipScene>(bytes.decodeToString())
            }
            // Outside the authentication route a parse failure propagates unchanged; on it the
            // failure is recorded, the session cleared and the error wrapped.
            if (!authenticationRoute) {
                parsed.getOrThrow()
            } else {
                parsed.getOrElse { failure ->
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(failure, bytes.decodeToString()) + mapOf(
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
                    throw AuthenticationResponseParseException(failure)
                }
            }
        } else {
            null
        }
        // skipScene is null only under the same condition that decoded error, so requireNotNull
        // below cannot fail.
        if (skipScene != null) return skipScene
        val serverError = requireNotNull(error)
        // On a protected request a 401 merges the server code into lastAuthenticationFailure,
        // replacing any earlier "code" entry, then ends the session; on the authentication route a
        // 401 instead falls through to the Failed record.
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf(
                "code" to serverError.code,
            )
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (serverError.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "authentication_timeout" -> "TimedOut"
                        "rate_limited" -> "RateLimited"
                        "server_locked" -> "Locked"
                        "invalid_request" -> "InvalidRequest"
                        "server_unavailable", "session_unavailable" -> "Unavailable"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to serverError.code,
                ),
            )
        }
        // Reached by every remaining failure, including a traced 202, carrying the HTTP status
        // with the server's code and message.
        throw ApiException(response.code, serverError.code, serverError.error)
    }
}
