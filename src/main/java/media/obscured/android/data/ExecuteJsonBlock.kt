/*
 * Runs one OkHttp request for the authenticated server API and returns its body as parsed JSON, or
 * throws. execute picks a client and timeout, awaits the call and records the first protected
 * request. It then gives each kind of failure its own handling. Requests tagged with a
 * CastRequestTrace get undelivered-cast cleanup scheduled, under a reason that names where the
 * failure happened. The private helpers parse error bodies and success bodies with the shared
 * responseJson.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/**
 * authenticationRoute turns on the authentication timeout, authentication diagnostics and
 * AuthenticationTimeoutException, and keeps the request out of the first-protected-request slot.
 */
class ExecuteJsonBlock(
    val authenticationRoute: Boolean,
    val request: Request,
    val server: AuthenticatedServerApi,
    val responseTimeoutMillis: Long?
) {
    /**
     * Catch order matters: CancellationException is caught before IOException, and an exception
     * thrown inside one catch block is not caught by its siblings, so the CancellationException
     * raised for a cancelled traced call propagates unchanged.
     */
    suspend fun execute(scope: CoroutineScope): Any? {
        val startedAt = SystemClock.elapsedRealtime()
        // Claims the one-time "first protected request" slot for authorized, non-authentication calls.
        val isFirstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            server.firstProtectedRequestPending.compareAndSet(true, false)
        // A null timeout or a null result from responseBoundClient both fall back to the shared
        // server.client.
        val responseClient = responseTimeoutMillis?.let { timeoutMillis ->
            responseBoundClient(server.client, timeoutMillis) ?: server.client
        } ?: server.client
        val call = responseClient.newCall(request)
        // The limit is set on the call rather than the client, so it applies only to
        // authentication requests.
        if (authenticationRoute) {
            call.timeout().timeout(server.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set once the response handler starts, so a later IOException can be reported as failing
        // while reading the body rather than before any response.
        var responseReceived = false
        try {
            return call.awaitCancellable(
                {
                    // The handler given to awaitCancellable does nothing for requests without a
                    // trace.
                    val trace = request.tag(CastRequestTrace::class.java)
                    if (trace != null) {
                        server.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_cancelled"
                        )
                    }
                },
                { response: Response ->
                    responseReceived = true
                    // Only the request that won the compareAndSet above records this, so each
                    // pending slot yields at most one entry.
                    if (isFirstProtectedRequest) {
                        server.diagnostics.record(
                            "Authentication",
                            "FirstProtectedRequest",
                            mapOf(
                                "path" to request.url.encodedPath,
                                "status" to response.code,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                            )
                        )
                    }
                    // use closes the body whether parsing returns or throws.
                    response.body.use { body ->
                        val responseBody = body.string()
                        // The body is read before the status check so the error JSON can be
                        // decoded; the thrown ApiException reaches the ApiException branch below.
                        if (!response.isSuccessful) {
                            throw responseException(response, responseBody)
                        }
                        responseBody.toJson()
                    }
                }
            )
        } catch (error: CancellationException) {
            // Traced requests get cleanup and a diagnostics entry, then the exception is rethrown
            // so cancellation still propagates.
            val trace = request.tag(CastRequestTrace::class.java)
            if (trace != null) {
                server.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled"
                )
                server.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
            }
            throw error
        } catch (error: IOException) {
            // For a traced request, an IOException on a cancelled call that did not time out
            // counts as cancellation. It is rethrown as a CancellationException with the
            // IOException as cause.
            if (call.isCanceled() && !error.isTimeoutFailure() && request.tag(CastRequestTrace::class.java) != null) {
                val trace = requireNotNull(request.tag(CastRequestTrace::class.java))
                server.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled"
                )
                server.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
                throw CancellationException("HTTP call cancelled").initCause(error)
            }
            // Any other transport failure of a traced request is wrapped in
            // CastSessionTransportException, carrying whether headers were sent or received and
            // whether it timed out.
            val trace = request.tag(CastRequestTrace::class.java)
            if (trace != null) {
                server.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed"
                )
                server.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    error,
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        "timedOut" to error.isTimeoutFailure()
                    )
                )
                throw CastSessionTransportException(
                    cause = error,
                    requestHeadersSent = trace.requestHeadersSent.get(),
                    responseHeadersReceived = trace.responseHeadersReceived.get(),
                    timedOut = error.isTimeoutFailure(),
                    castAttemptId = trace.castAttemptId,
                    clientRequestId = trace.clientRequestId,
                    serverRequestId = trace.serverRequestId
                )
            }
            // Untraced authentication failures are recorded as TimedOut or TransportFailed; only
            // timeouts change type, and others rethrow the original IOException.
            if (authenticationRoute) {
                val timedOut = error.isTimeoutFailure()
                server.diagnostics.record(
                    "Authentication",
                    if (timedOut) {
                        "TimedOut"
                    } else {
                        "TransportFailed"
                    },
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to error::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
                if (timedOut) throw AuthenticationTimeoutException(error)
            }
            throw error
        } catch (error: ApiException) {
            // A 202 with code cast_preparation_pending skips cleanup; a 202 with another code, or
            // a 500 with that code, still schedules it.
            if (error.status != 202 || error.code != "cast_preparation_pending") {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    server.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed"
                    )
                }
            }
            throw error
        } catch (error: Exception) {
            // Remaining failures, such as a body that is not valid JSON, schedule cleanup for
            // traced requests and are rethrown unchanged.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                server.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed"
                )
            }
            throw error
        }
    }
}

/** The server's error body as the ApiException every other piece throws. */
private fun responseException(response: Response, body: String): ApiException {
    // An undecodable or empty error body falls back to a default ErrorResponse, so the HTTP status
    // still reaches the ApiException.
    val error = runCatching { responseJson.decodeFromString<ErrorResponse>(body) }.getOrDefault(ErrorResponse())
    return ApiException(response.code, error.code, error.error)
}

/**
 * An empty body is parsed as "{}", so a 2xx response with no content yields an empty JSON object
 * instead of a parse error.
 */
private fun String.toJson(): Any? = responseJson.parseToJsonElement(ifEmpty { "{}" })
