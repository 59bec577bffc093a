/*
 * Turns one HTTP response into a CataloguePage or a thrown exception. It sets the shared flag,
 * reads the body once, and decodes an ErrorResponse for failures and traced 202 cast replies. It
 * then records authentication, first-protected-request and cast-session diagnostics through
 * api.diagnostics. Finally it decodes the page, extending the session activity lease for
 * authenticated calls, or throws. The session is cleared on a 401 outside the authentication
 * route, and when a successful authentication body cannot be parsed.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class CataloguePageResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val started: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> CataloguePage {
    override fun invoke(response: Response): CataloguePage {
        // Set first, before anything can throw, so whoever holds the same Ref sees that a response
        // arrived even when this handler ends in an exception.
        responseReceived.element = true
        // The body stream can be consumed only once, so the bounded bytes are kept and reused for
        // error decoding, diagnostics and page decoding.
        val body = response.body?.byteStream().readBounded(262144)
        // A 202 for a traced cast request is handled as an error response.
        val acceptedCast = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
        val error = if (response.isSuccessful && !acceptedCast) {
            null
        } else {
            // A body that is not a valid ErrorResponse JSON falls back to a default ErrorResponse,
            // so every non-success path has an error to report.
            runCatching {
                responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString())
            }.getOrElse { ErrorResponse() }
        }
        if (authenticationRoute) {
            api.diagnostics.record("Authentication", "Response", mapOf("responseReceived" to true, "status" to response.code, "contentType" to response.header("Content-Type").orEmpty(), "bodyLength" to body.size, "code" to (error?.code ?: "success"), "requestId" to response.header("X-Obscured-Request-ID").orEmpty(), "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
        }
        if (firstProtectedRequest) {
            api.diagnostics.record("Authentication", "FirstProtectedRequest", mapOf("path" to request.url.encodedPath, "status" to response.code, "code" to (error?.code ?: "success"), "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
        }
        val trace = request.tag(CastRequestTrace::class.java)
        // Cast diagnostics apply only off the authentication route, and only when the request
        // trace or the diagnostics object has a non-blank cast attempt id.
        if (!authenticationRoute && (trace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
            val evidence = response.request.tag(CastRequestEvidence::class.java)
            val details = evidence?.details.orEmpty()
            // Evidence details come first, so any of the listed keys also present in the evidence
            // are overwritten by the values computed here.
            api.diagnostics.record("CastingSession", "ApiApplicationResponse", details + mapOf(
                "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                "method" to request.method,
                "status" to response.code,
                "code" to (error?.code ?: "success"),
                "clientRequestId" to (trace?.clientRequestId ?: ""),
                "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId.orEmpty()),
                ))
        }
        if (response.isSuccessful && !acceptedCast) {
            // Only non-authentication calls that carried an Authorization header count as activity
            // for the session lease.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            return runCatching {
                responseJson.decodeFromString(CataloguePage.serializer(), body.decodeToString())
            }.onFailure { exception ->
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(exception, body.decodeToString()) +
                            ("responseReceived" to true) +
                            ("status" to response.code) +
                            ("bodyLength" to body.size) +
                            ("requestId" to response.header("X-Obscured-Request-ID").orEmpty()) +
                            ("schemaVersion" to "auth-session-v1") +
                            ("clientVersion" to "0.38.1-poc42a") +
                            ("clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a") +
                            ("serverVersion" to api.endpoint.productVersion) +
                            ("serverBuild" to api.endpoint.buildCommit) +
                            ("elapsedRequestMs" to SystemClock.elapsedRealtime() - started),
                    )
                    api.clearSession()
                    throw AuthenticationResponseParseException(exception)
                } else {
                    throw exception
                }
            }.getOrThrow()
        } else {
            // Cannot be null here, because error is set whenever the success check at the top of
            // this branch is false.
            val reportedError = requireNotNull(error)
            // A 401 on the authentication route skips this and is reported below as a failed
            // authentication with an ApiException.
            if (response.code == 401 && !authenticationRoute) {
                api.lastAuthenticationFailure = api.lastAuthenticationFailure + ("code" to reportedError.code)
                api.clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                // Server codes collapse to a smaller set of reasons, for example
                // "session_unavailable" becomes "Unavailable" and any unknown code becomes
                // "RequestRejected".
                api.diagnostics.record("Authentication", "Failed", mapOf("reason" to when (reportedError.code) {
                    "authentication_timeout" -> "TimedOut"
                    "invalid_credentials" -> "InvalidCredentials"
                    "server_locked" -> "Locked"
                    "rate_limited" -> "RateLimited"
                    "server_unavailable" -> "Unavailable"
                    "session_unavailable" -> "Unavailable"
                    "invalid_request" -> "InvalidRequest"
                    else -> "RequestRejected"
                }, "status" to response.code, "code" to reportedError.code))
            }
            // Every remaining error, including a traced 202 cast reply, surfaces with its HTTP
            // status and the decoded code and message.
            throw ApiException(response.code, reportedError.code, reportedError.error)
        }
    }
}
