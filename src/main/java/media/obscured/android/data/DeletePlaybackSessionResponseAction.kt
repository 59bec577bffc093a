/*
 * Turns an HTTP response into a map of string to boolean, or throws. It marks the response as
 * received and reads a bounded body. It then decides whether the response is an error; a 202 on a
 * cast-traced request counts as one. Diagnostics are recorded for authentication routes, the first
 * protected request and cast activity before errors become exceptions. On success it refreshes the
 * session activity lease and decodes the body.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response
import kotlin.jvm.internal.Ref

internal class DeletePlaybackSessionResponseAction(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
    private val scope: CoroutineScope,
) : (Response) -> Map<String, Boolean> {
    override fun invoke(response: Response): Map<String, Boolean> {
        // Set first, so the shared flag is true even when a later step throws.
        responseReceived.element = true
        // Reads at most 262144 bytes once; the same bytes serve error decoding, every diagnostic
        // body length and success parsing.
        val bytes = response.body?.byteStream().readBounded(262144)
        // A 202 on a traced cast request is handled like an error response.
        val pendingAccepted =
            response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        val error = if (response.isSuccessful && !pendingAccepted) {
            null
        } else {
            // An undecodable error body falls back to a default ErrorResponse, so error is
            // non-null on every failure path, which the requireNotNull below relies on.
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
        // Cast diagnostics are skipped on authentication routes and need a non-blank cast attempt
        // id from either the request's trace or the diagnostics object.
        if (!authenticationRoute && (castTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
            // Evidence comes from the request that produced the response, which can differ from
            // request; on a key clash the entries added below replace its details.
            val evidence = response.request.tag(CastRequestEvidence::class.java)
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (evidence?.details ?: emptyMap()) + mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                        "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId.orEmpty()),
                    ),
            )
        }
        // Same condition that made error non-null above.
        if (!response.isSuccessful || pendingAccepted) {
            requireNotNull(error)
            // A 401 outside authentication stores the error code, clears the session and throws
            // before any ApiException; on an authentication route a 401 takes the reason mapping
            // instead.
            if (response.code == 401 && !authenticationRoute) {
                api.lastAuthenticationFailure =
                    api.lastAuthenticationFailure + ("code" to error.code)
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Both unavailable codes share one reason, and any unlisted code becomes
                // RequestRejected.
                val reason =
                    when (error.code) {
                        "invalid_request" -> "InvalidRequest"
                        "invalid_credentials" -> "InvalidCredentials"
                        "rate_limited" -> "RateLimited"
                        "authentication_timeout" -> "TimedOut"
                        "server_locked" -> "Locked"
                        "session_unavailable" -> "Unavailable"
                        "server_unavailable" -> "Unavailable"
                        else -> "RequestRejected"
                    }
                api.diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                            "reason" to reason,
                            "status" to response.code,
                            "code" to error.code,
                        ),
                )
            }
            throw ApiException(response.code, error.code, error.error)
        }
        // Only authenticated, non-authentication requests extend the session activity lease, timed
        // with the same clock used for elapsed times.
        if (!authenticationRoute) {
            if (request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
        }
        // A successful body must be a JSON object of boolean values; anything else fails here.
        val parsedResponse = runCatching { responseJson.decodeFromString<Map<String, Boolean>>(bytes.decodeToString()) }
        // Outside authentication routes the parse error is rethrown unchanged; on an
        // authentication route it is logged with client and server version details, then the
        // session is cleared and a dedicated exception thrown.
        parsedResponse.onFailure { error ->
            if (!authenticationRoute) throw error
            api.diagnostics.record(
                "Authentication",
                "ResponseParseFailed",
                safeResponseParseDetails(error, bytes.decodeToString()) +
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to bytes.size,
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
        // Reached only after a successful parse, so getOrThrow returns the decoded map.
        return parsedResponse.getOrThrow()
    }
}
