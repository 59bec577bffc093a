/*
 * Turns an OkHttp response into a map of string keys to booleans, or throws. The body is read once
 * into bytes. An error payload is decoded from those bytes when the response failed, or when it is
 * a 202 to a traced cast request. Diagnostics are then recorded for authentication routes, the
 * first protected request and cast-related calls. A success refreshes the activity lease and
 * decodes the map; a failure can clear the session and always ends in a typed exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

internal class AuthenticatedResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> Map<String, Boolean> {
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    override fun invoke(response: Response): Map<String, Boolean> {
            // Set before any parsing, so whoever shares this ref sees that a response arrived even
            // if a later step throws.
            responseReceived.element = true
            // The body is read once, with a limit of 256 * 1024 = 262144 bytes, and every later
            // decode works from these same bytes.
            val bytes = response.body?.byteStream().readBounded(256 * 1024)
            // A 202 answer to a traced cast request is handled as an error response.
            val accepted = response.code == HttpURLConnection.HTTP_ACCEPTED &&
                request.tag(CastRequestTrace::class.java) != null
            // The payload is null only on a real success, which is why the diagnostics fall back
            // to "success" for the code; an unreadable error body becomes a default ErrorResponse
            // instead of throwing.
            val payload = if (response.isSuccessful && !accepted) {
                null
            } else {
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
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to bytes.size,
                        "code" to (payload?.code ?: "success"),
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
                        "code" to (payload?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            // Cast diagnostics are only recorded on non-authentication routes, and only when
            // either the request trace or the diagnostics object carries a non-blank cast attempt
            // id.
            val castTrace = request.tag(CastRequestTrace::class.java)
            if (!authenticationRoute &&
                (
                    castTrace?.castAttemptId?.isNotBlank() == true ||
                        api.diagnostics.castAttemptId.isNotBlank()
                    )
            ) {
                // Evidence details attached to the request come first, so the keys in the map that
                // follows override any key they share with it.
                api.diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() +
                        mapOf(
                            "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                            "method" to request.method,
                            "status" to response.code,
                            "code" to (payload?.code ?: "success"),
                            "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                            "serverRequestId" to (
                                response.header("X-Obscured-Request-ID")
                                    ?: castTrace?.serverRequestId.orEmpty()
                                ),
                        ),
                )
            }
            if (response.isSuccessful && !accepted) {
                // Only non-authentication requests that carried an Authorization header count as
                // authenticated activity for the lease.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    api.sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime(),
                    )
                }
                return runCatching {
                    responseJson.decodeFromString(
                        MapSerializer(String.serializer(), Boolean.serializer()),
                        bytes.decodeToString(),
                    )
                }.getOrElse { parseFailure ->
                    if (!authenticationRoute) throw parseFailure
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(parseFailure, bytes.decodeToString()) +
                            mapOf(
                                "responseReceived" to true,
                                "status" to response.code,
                                "bodyLength" to bytes.size,
                                "requestId" to
                                    response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to api.endpoint.productVersion,
                                "serverBuild" to api.endpoint.buildCommit,
                                "elapsedRequestMs" to
                                    SystemClock.elapsedRealtime() - started,
                            ),
                    )
                    api.clearSession()
                    throw AuthenticationResponseParseException(parseFailure)
                }
            }
            // This cannot fail, because the payload is null only when the success branch above
            // ran, and that branch always returns or throws.
            val error = requireNotNull(payload)
            // A 401 on an ordinary route means the session is no longer valid: the error code is
            // kept in lastAuthenticationFailure, the session is cleared and the caller gets
            // AuthenticationExpiredException. A 401 on the authentication route falls through to
            // the generic failure path below.
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                api.lastAuthenticationFailure += mapOf(
                    "code" to error.code,
                )
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            // Server error codes map to coarse reason labels, for example "session_unavailable"
            // becomes "Unavailable", and any unrecognised code becomes "RequestRejected".
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "authentication_timeout" -> "TimedOut"
                            "rate_limited" -> "RateLimited"
                            "server_locked" -> "Locked"
                            "invalid_request" -> "InvalidRequest"
                            "server_unavailable", "session_unavailable" -> "Unavailable"
                            else -> "RequestRejected"
                        },
                        "status" to response.code,
                        "code" to error.code,
                    ),
                )
            }
            // Every remaining non-success response ends here, carrying the HTTP status together
            // with the decoded code and message.
            throw ApiException(response.code, error.code, error.error)
    }
}
