/*
 * Turns an OkHttp response into a map of string-to-boolean flags, recording diagnostics on the way
 * and turning failures into exceptions. The invoke path sets the shared received flag and reads
 * the body once. It decodes an ErrorResponse for non-2xx or traced 202 responses, then records
 * authentication, first-protected-request and cast diagnostics before choosing the outcome. A 401
 * off the authentication route clears the session and throws AuthenticationExpiredException, and
 * other failures throw ApiException. On success it notes authenticated activity and decodes the
 * body; a parse failure on the authentication route is logged, clears the session and is wrapped.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/**
 * Implements the function type so an instance can be passed wherever a (Response) -> Map<String,
 * Boolean> is expected; started is an elapsedRealtime reading, and each elapsedRequestMs below is
 * measured from it.
 */
internal class CastResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
    private val scope: CoroutineScope,
) : (Response) -> Map<String, Boolean> {
    override operator fun invoke(response: Response): Map<String, Boolean> {
        // Set before anything can throw, so the caller holding the same Ref sees that a response
        // arrived even if handling later fails.
        responseReceived.element = true
        // The body is read once into bytes with a limit of 262,144 passed to readBounded, and
        // every later decode and bodyLength uses this copy.
        val responseBytes = response.body?.byteStream().readBounded(
            262_144,
        )
        // A 202 on a traced cast request is handled as an error response.
        val castStopCompleting = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        val error =
            if (response.isSuccessful && !castStopCompleting) {
                null
            } else {
                // An undecodable error body falls back to a default ErrorResponse, so error is
                // never null on the failure path, which requireNotNull below relies on.
                runCatching { responseJson.decodeFromString<ErrorResponse>(responseBytes.decodeToString()) }
                    .getOrDefault(ErrorResponse())
            }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
                    "bodyLength" to responseBytes.size,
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
        // Cast diagnostics are written only off the authentication route, and only when either the
        // request's trace or the shared diagnostics carries a non-blank attempt id.
        if (!authenticationRoute && (castTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
            // Evidence details come from response.request, the request that was finally sent;
            // where keys repeat, the fixed entries on the right win, and the server request id
            // prefers the response header over the trace.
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
        if (!response.isSuccessful || castStopCompleting) {
            val responseError = requireNotNull(error)
            // The 401 check comes first, so an expired session ends with
            // AuthenticationExpiredException and never reaches ApiException; a 401 on the
            // authentication route falls through to the reason mapping instead.
            if (response.code == 401 && !authenticationRoute) {
                api.lastAuthenticationFailure += mapOf("code" to responseError.code)
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // For example, "rate_limited" records reason RateLimited, and any code not listed
                // records RequestRejected.
                val failureReason =
                    when (responseError.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "invalid_request" -> "InvalidRequest"
                        "rate_limited" -> "RateLimited"
                        "server_locked" -> "Locked"
                        "authentication_timeout" -> "TimedOut"
                        "server_unavailable",
                        "session_unavailable" -> "Unavailable"
                        else -> "RequestRejected"
                    }
                api.diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to failureReason,
                        "status" to response.code,
                        "code" to responseError.code,
                    ),
                )
            }
            throw ApiException(response.code, responseError.code, responseError.error)
        }
        // Only successful responses to requests sent with an Authorization header extend the
        // activity lease.
        if (!authenticationRoute && request.header("Authorization") != null) {
            api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
        }
        // The inner return leaves invoke directly with the decoded map, so getOrElse runs only
        // when decoding throws.
        return runCatching {
            return responseJson.decodeFromString<Map<String, Boolean>>(responseBytes.decodeToString())
        }
            .getOrElse { exception ->
                if (!authenticationRoute) throw exception
                // Off the authentication route the exception was already rethrown unchanged; here
                // the failure is logged together with the server's version details.
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(
                        exception,
                        responseBytes.decodeToString(),
                    ) + mapOf(
                        "responseReceived" to responseReceived.element,
                        "status" to response.code,
                        "bodyLength" to responseBytes.size,
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
                // The session is cleared before throwing, so a caller catching
                // AuthenticationResponseParseException never sees a half-built session.
                api.clearSession()
                throw AuthenticationResponseParseException(exception)
            }
    }
}
