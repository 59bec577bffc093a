/*
 * Turns an OkHttp response into a PairingStarted or a typed exception, recording authentication
 * and casting diagnostics along the way. The body is read once, up to a size limit, and the same
 * bytes are used for error decoding, diagnostics and success decoding. A response counts as an
 * error when its status is not successful, or when it is a 202 on a cast request. Errors become
 * AuthenticationExpiredException on a 401 outside authentication routes, and ApiException
 * otherwise. Successes update the session activity lease before decoding. executeJson builds one
 * handler per call and reads responseReceived after a failure.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class StartPairingResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : Function1<Response, PairingStarted> {
    override fun invoke(response: Response): PairingStarted {
        // This is set before the body is read, so a later read or decode failure is still reported
        // as having had a response.
        responseReceived.element = true
        val type = response.header("Content-Type").orEmpty()
        // The limit is 256 * 1024 = 262,144 bytes.
        val body = response.body?.byteStream().readBounded(256 * 1024)
        // A 202 on a cast request is a pending preparation, not a final success.
        val contractAccepted = response.code != 202 || request.tag(CastRequestTrace::class.java) == null
        // An error body that cannot be decoded becomes a default ErrorResponse, so the status
        // still maps to an ApiException. errorResponse is null only for an accepted success.
        val errorResponse = if (!response.isSuccessful || !contractAccepted)
            runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }
                .getOrElse { ErrorResponse() }
        else null
        // In this and the next two diagnostics, the code is "success" whenever errorResponse is
        // null.
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to type,
                    "bodyLength" to body.size,
                    "code" to (errorResponse?.code ?: "success"),
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
        }
        // firstProtectedRequest is true for at most one call, because executeJson takes it through
        // compareAndSet.
        if (firstProtectedRequest) api.diagnostics.record(
            "Authentication",
            "FirstProtectedRequest",
            mapOf(
                "path" to request.url.encodedPath,
                "status" to response.code,
                "code" to (errorResponse?.code ?: "success"),
                "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
            ),
        )
        val castAttemptId = request.tag(CastRequestTrace::class.java)?.castAttemptId
        // Cast response diagnostics need either a non-blank castAttemptId on the request trace or
        // a current one in diagnostics. They are never written for authentication routes.
        if (!authenticationRoute && (!castAttemptId.isNullOrBlank() || api.diagnostics.castAttemptId.isNotBlank())) {
            val trace = request.tag(CastRequestTrace::class.java)
            // The evidence is read from response.request, the request that produced this response,
            // rather than from the request the caller passed in.
            val shared = response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty()
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                shared + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (errorResponse?.code ?: "success"),
                    "clientRequestId" to trace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (response.header("X-Obscured-Request-ID")
                        ?: trace?.serverRequestId.orEmpty()),
                ),
            )
        }
        if (!response.isSuccessful || !contractAccepted)
            // This branch uses the same condition that made errorResponse non-null, so requireNotNull
            // cannot fail here.
            requireNotNull(errorResponse).let { error ->
        if (response.code == 401 && !authenticationRoute) {
            api.lastAuthenticationFailure += mapOf("code" to error.code)
            // The session is cleared before the exception is thrown, so callers that catch it
            // already see the signed-out state.
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Codes not listed here map to "RequestRejected". Both "server_unavailable" and
            // "session_unavailable" map to "Unavailable".
            val reason = when (error.code) {
                "rate_limited" -> "RateLimited"
                "authentication_timeout" -> "TimedOut"
                "server_unavailable" -> "Unavailable"
                "invalid_credentials" -> "InvalidCredentials"
                "server_locked" -> "Locked"
                "session_unavailable" -> "Unavailable"
                "invalid_request" -> "InvalidRequest"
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
                // For a pending cast preparation, this throws status 202 with the decoded code.
                // executeJson uses that pair to skip cleanup.
                throw ApiException(response.code, error.code, error.error)
            }
        // Activity is recorded only for successful, authorized requests outside authentication
        // routes, and before the body is decoded.
        if (!authenticationRoute && request.header("Authorization") != null)
            api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
        // On routes that are not for authentication, a decode failure is rethrown unchanged.
        // executeJson's general catch then schedules cast cleanup when a trace is present.
        return runCatching {
            responseJson.decodeFromString<PairingStarted>(body.decodeToString())
        }.onFailure { parseFailure ->
            if (!authenticationRoute) throw parseFailure
            // Authentication decode failures log details about the client and server builds so
            // that mismatches between the two can be told apart.
            api.diagnostics.record(
                "Authentication",
                "ResponseParseFailed",
                safeResponseParseDetails(parseFailure, body.decodeToString()) + mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "bodyLength" to body.size,
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                    "schemaVersion" to "auth-session-v1",
                    "clientVersion" to "0.38.1-poc42a",
                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                    "serverVersion" to api.endpoint.productVersion,
                    "serverBuild" to api.endpoint.buildCommit,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            // The session is cleared before the failure is wrapped, so a response that cannot be
            // read leaves no half-set session.
            api.clearSession()
            throw AuthenticationResponseParseException(parseFailure)
        }.getOrThrow()
    }
}
