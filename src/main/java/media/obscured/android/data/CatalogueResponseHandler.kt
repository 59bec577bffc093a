/*
 * Turns an OkHttp response into a CataloguePage or a typed failure and records diagnostics on the
 * way. The body is read once with a bound, classified as success or not, and decoded into an
 * ErrorResponse when it is not. Authentication, first-protected-request and cast diagnostics are
 * written before the result is acted on. Success decodes the page and extends the session activity
 * lease. An expired session or a broken authentication response clears the session, and other
 * failures end in an ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

internal class CatalogueResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> CataloguePage {
    override fun invoke(response: Response): CataloguePage {
        // Set before the body read, so a failure while reading is reported with responseReceived
        // true.
        responseReceived.element = true
        // Read once into bytes that are reused for error, page and parse-failure decoding.
        val body = response.body?.byteStream().readBounded(262144)
            // An accepted cast request is still pending and goes through the error path.
            val castPreparationPending = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
            // A body that is not a valid ErrorResponse falls back to ErrorResponse(), so a
            // non-JSON error page still ends in ApiException rather than a serializer failure.
            val error = if (response.isSuccessful && !castPreparationPending) {
                null
            } else {
                runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }.getOrDefault(ErrorResponse())
            }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
                    "bodyLength" to body.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
        }
        // Set by fetchCatalogue only for the request that consumed its pending first-request flag.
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
        // Cast diagnostics are written for non-authentication requests only, and only when the
        // request's trace or the session diagnostics carry a non-blank cast attempt id.
        if (!authenticationRoute && (castTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId.orEmpty()),
                ),
            )
        }
        if (response.isSuccessful && !castPreparationPending) {
            // Only authenticated, non-authentication successes extend the activity lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching {
                responseJson.decodeFromString(CataloguePage.serializer(), body.decodeToString())
            }.getOrElse { failure ->
                // Record a bounded parser summary and surface a categorised error
                // instead of the raw serializer failure.
                if (authenticationRoute) {
                    // A malformed authentication response clears the session and raises a
                    // dedicated exception, while other parse failures rethrow the serializer error
                    // unchanged.
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(failure, body.decodeToString()) + mapOf(
                            "responseReceived" to responseReceived.element,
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
                    throw AuthenticationResponseParseException(failure)
                }
                throw failure
            }
        }
        // Never null here, because error was decoded under exactly the negation of the success
        // test; for example, a 202 on a traced cast request reaches this line.
        val decoded = requireNotNull(error)
        if (response.code == 401 && !authenticationRoute) {
            // Adds or replaces only the "code" entry, keeping the map's other entries, before the
            // session is cleared.
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf("code" to decoded.code)
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            // Unknown codes map to RequestRejected.
            val reason = when (decoded.code) {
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
                mapOf("reason" to reason, "status" to response.code, "code" to decoded.code),
            )
        }
        // A pending cast preparation ends here with status 202, which fetchCatalogue recognises by
        // its code and then skips cleanup.
        throw ApiException(response.code, decoded.code, decoded.error)
    }
}
