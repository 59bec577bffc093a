/*
 * Runs one JSON API call through OkHttp and turns the response into a SessionCreated or a typed
 * exception, recording authentication and casting diagnostics along the way. The body is read
 * inside the response handler given to awaitCancellable: error bodies are decoded to
 * ErrorResponse, and successful ones to SessionCreated. State is shared with
 * AuthenticatedServerApi: the call consumes the firstProtectedRequestPending flag, renews the
 * activity lease, and clears the session on a 401 or an unreadable authentication response. In
 * each catch clause, a request tagged with a CastRequestTrace gets an undelivered-cast cleanup
 * scheduled, except when an ApiException marks a pending cast preparation.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response

internal suspend fun executeAuthenticatedJson(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
    responseTimeoutMillis: Long?,
): SessionCreated {
    // Start time for every elapsedRequestMs field; elapsedRealtime is monotonic, so wall-clock
    // changes cannot skew the durations.
    val started = SystemClock.elapsedRealtime()
    // Only non-authentication calls that carry an Authorization header count as protected, and
    // only those renew the activity lease on success.
    val protectedRequest = !authenticationRoute && request.header("Authorization") != null
    // compareAndSet flips the shared flag from true to false atomically, so among concurrent
    // protected calls only one sees true and records FirstProtectedRequest; the rest see false
    // while the flag stays false.
    val firstProtectedRequest = protectedRequest &&
        api.firstProtectedRequestPending.compareAndSet(true, false)

    // With a timeout, the call runs on a client built from the shared one by responseBoundClient;
    // without one, the shared client is used unchanged.
    val client =
        responseTimeoutMillis?.let { responseBoundClient(api.client, it) } ?: api.client
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Authentication calls also get a whole-call timeout; when it fires, the IOException
        // handler reports TimedOut if isTimeoutFailure is true.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }

    // Set when the response handler starts, so transport failures can report whether they happened
    // before or after a response arrived.
    var responseReceived = false

    return try {
        call.awaitCancellable({
            // For cast requests this callback schedules the same response_cancelled cleanup as the
            // CancellationException handler.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
            }
        }) { response: Response ->
            responseReceived = true
            val body = response.body?.byteStream().readBounded(262144)
            // A 202 answer to a cast request is read as an error body.
            val scheduledCastPreparation = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
            // error is null only for a successful, non-cast-pending response; a body that is not
            // valid ErrorResponse JSON falls back to a default ErrorResponse, so the
            // requireNotNull below always holds.
            val error = if (response.isSuccessful && !scheduledCastPreparation) {
                null
            } else {
                runCatching {
                    responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString())
                }.getOrDefault(ErrorResponse())
            }
            if (authenticationRoute) {
                val contentType = response.header("Content-Type").orEmpty()
                val code = error?.code ?: "success"
                val requestId = response.header("X-Obscured-Request-ID").orEmpty()
                api.diagnostics.record("Authentication", "Response", mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to contentType,
                    "bodyLength" to body.size,
                    "code" to code,
                    "requestId" to requestId,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
                ))
            }
            if (firstProtectedRequest) {
                val code = error?.code ?: "success"
                api.diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
                    "path" to request.url.encodedPath,
                    "status" to response.code,
                    "code" to code,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
                ))
            }

            val castRequestTrace = request.tag(CastRequestTrace::class.java)
            // Cast diagnostics run for any non-authentication call when either the request trace
            // or the diagnostics object has a non-blank cast attempt id.
            if (!authenticationRoute && (castRequestTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
                // Evidence comes from response.request, the request OkHttp actually sent, and the
                // map added after it wins on clashing keys, e.g. a status in the evidence is
                // replaced by response.code.
                val evidence = response.request.tag(CastRequestEvidence::class.java)
                api.diagnostics.record("CastingSession", "ApiApplicationResponse", (evidence?.details
                    ?: emptyMap()) + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to castRequestTrace?.clientRequestId.orEmpty(),
                    "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: castRequestTrace?.serverRequestId.orEmpty())
                ))
            }
            if (response.isSuccessful && !scheduledCastPreparation) {
                if (protectedRequest) {
                    // Failed, authentication and cast-pending responses leave the lease unchanged.
                    api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                runCatching {
                    responseJson.decodeFromString(SessionCreated.serializer(), body.decodeToString())
                }.getOrElse { decodeFailure ->
                    if (authenticationRoute) {
                        // On the authentication route an undecodable success body is logged with
                        // build details, the session is cleared and a dedicated exception is
                        // thrown; other routes rethrow the raw decode failure.
                        val parseDetails = safeResponseParseDetails(decodeFailure, body.decodeToString())
                        api.diagnostics.record("Authentication", "ResponseParseFailed", parseDetails + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
                        ))
                        api.clearSession()
                        throw AuthenticationResponseParseException(decodeFailure)
                    }
                    throw decodeFailure
                }
            } else {
                requireNotNull(error)
                // A 401 on a non-authentication route adds or replaces the code entry in
                // lastAuthenticationFailure before the session is cleared.
                if (response.code == 401 && !authenticationRoute) {
                    api.lastAuthenticationFailure =
                        api.lastAuthenticationFailure + mapOf("code" to error.code)
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Maps server codes to diagnostic reasons: "rate_limited" gives RateLimited,
                    // both "server_unavailable" and "session_unavailable" give Unavailable, and
                    // any unlisted code gives RequestRejected.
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
                    api.diagnostics.record("Authentication", "Failed", mapOf(
                        "reason" to reason,
                        "status" to response.code,
                        "code" to error.code
                    ))
                }
                // A 202 cast preparation also ends here; the ApiException handler below decides
                // from status and code whether cleanup is needed.
                throw ApiException(response.code, error.code, error.error)
            }
        }
    } catch (failure: CancellationException) {
        // This clause comes before the broader ones so coroutine cancellation is handled first; a
        // cast request gets cleanup and a cancellation record, then the same exception is rethrown
        // so cancellation keeps propagating.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            api.diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                "castAttemptId" to trace.castAttemptId,
                "clientRequestId" to trace.clientRequestId,
                "serverRequestId" to trace.serverRequestId,
                "requestHeadersSent" to trace.requestHeadersSent.get(),
                "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
            ))
        }
        throw failure
    } catch (failure: IOException) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            if (call.isCanceled() && !failure.isTimeoutFailure()) {
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                api.diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
                ))
                throw CancellationException("HTTP call cancelled").also { it.initCause(failure) }
            }
            // Any other transport failure on a cast request, timeouts included, schedules cleanup
            // and is wrapped with the trace's header flags and ids.
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            api.diagnostics.recordException("CastingSession", "CastPreparationTransportFailed", failure, mapOf(
                "castAttemptId" to trace.castAttemptId,
                "clientRequestId" to trace.clientRequestId,
                "serverRequestId" to trace.serverRequestId,
                "requestHeadersSent" to trace.requestHeadersSent.get(),
                "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                "responseReceived" to responseReceived,
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                "timedOut" to failure.isTimeoutFailure()
            ))
            throw CastSessionTransportException(
                failure,
                trace.requestHeadersSent.get(),
                trace.responseHeadersReceived.get(),
                failure.isTimeoutFailure(),
                trace.castAttemptId,
                trace.clientRequestId,
                trace.serverRequestId,
            )
        }
        // Only non-cast requests reach here; authentication timeouts are converted, and every
        // other IOException is rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = failure.isTimeoutFailure()
            api.diagnostics.record("Authentication", if (timedOut) "TimedOut" else "TransportFailed", mapOf(
                "responseReceived" to responseReceived,
                "errorCategory" to failure::class.java.simpleName,
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
            ))
            if (timedOut) {
                throw AuthenticationTimeoutException(failure)
            }
        }
        throw failure
    } catch (failure: ApiException) {
        // A pending cast preparation needs no cleanup.
        val scheduledCastPreparation = failure.status == 202 && failure.code == "cast_preparation_pending"
        if (!scheduledCastPreparation) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw failure
    } catch (failure: Exception) {
        // Catches the remaining exceptions, such as requireNotNull or decode failures, so cast
        // requests still get cleanup before the failure is rethrown.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw failure
    }
}
