/*
 * Runs one HTTP call for a cast or authentication request and returns the map from the response
 * handler, or a sorted failure. The call comes from a client that may be bound to a response
 * timeout. The handler shares the received flag, the start time and the first-request flag, and
 * CastCancelCleanup is passed to awaitCancellable as its cancel callback. When the request has a
 * CastRequestTrace tag, every failure branch schedules undelivered-cast cleanup with a reason,
 * except a pending 202 API error, and cancellation keeps propagating.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import kotlin.jvm.internal.Ref

private class StopBasicCastRequest(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val serverApi: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    suspend fun execute(scope: CoroutineScope): Map<String, Boolean> {
        val localStartMs = SystemClock.elapsedRealtime()
        // The && chain short-circuits, so the shared pending flag is consumed only by a
        // non-authentication request that carries an Authorization header; compareAndSet lets
        // exactly one such caller see true.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            serverApi.firstProtectedRequestPending.compareAndSet(true, false)
        // A null timeout keeps the shared client; otherwise a client bound to that response
        // timeout is derived from it.
        val httpClient = responseTimeoutMillis
            ?.let { timeout -> responseBoundClient(serverApi.client, timeout) }
            ?: serverApi.client
        val call = httpClient.newCall(request)
        // Authentication calls get an overall per-call timeout from the API, applied to this call
        // only rather than to the client.
        if (authenticationRoute) {
            call.timeout().timeout(serverApi.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Mutable flag shared with the handler and read later in failure diagnostics, so it
        // reports whatever value it holds when the failure is caught.
        val responseReceived = Ref.BooleanRef()
        val onCancel = CastCancelCleanup(request, serverApi)
        val processResponse = CastResponseHandler(
            responseReceived = responseReceived,
            request = request,
            scope = scope,
            authenticationRoute = authenticationRoute,
            api = serverApi,
            started = localStartMs,
            firstProtectedRequest = firstProtectedRequest,
        )
        return try {
            call.awaitCancellable(onCancel, processResponse)
        } catch (exception: CancellationException) {
            // Coroutine cancellation arrives here as this exception type; cleanup and a
            // cancellation record run first, and the rethrow at the end ensures the coroutine
            // still cancels.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                serverApi.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                serverApi.diagnostics.record("CastingSession", "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - localStartMs),
                    ))
            }
            throw exception
        } catch (exception: IOException) {
            // Both paths inside this let end in a throw, so the authentication handling below runs
            // only for requests without a trace tag.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                val cancelledWithoutTimeout = call.isCanceled() && !exception.isTimeoutFailure()
                if (cancelledWithoutTimeout) {
                    serverApi.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                    serverApi.diagnostics.record("CastingSession", "CastSessionRequestCancelled",
                        mapOf(
                            "castAttemptId" to trace.castAttemptId,
                            "clientRequestId" to trace.clientRequestId,
                            "serverRequestId" to trace.serverRequestId,
                            "requestHeadersSent" to trace.requestHeadersSent.get(),
                            "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - localStartMs),
                        ))
                    // Rethrowing as CancellationException with the IOException as cause lets
                    // callers treat it as cancellation rather than a transport error; a throw from
                    // a catch block is not caught by the sibling catches below.
                    throw CancellationException("HTTP call cancelled").also { 
                        cancellation -> cancellation.initCause(exception) }
                }
                serverApi.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                serverApi.diagnostics.recordException("CastingSession", "CastPreparationTransportFailed", exception,
                    mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived.element,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - localStartMs),
                    "timedOut" to exception.isTimeoutFailure(),
                ))
                throw CastSessionTransportException(
                    cause = exception,
                    requestHeadersSent = trace.requestHeadersSent.get(),
                    responseHeadersReceived = trace.responseHeadersReceived.get(),
                    timedOut = exception.isTimeoutFailure(),
                    castAttemptId = trace.castAttemptId,
                    clientRequestId = trace.clientRequestId,
                    serverRequestId = trace.serverRequestId,
                )
            }
            // Untraced authentication failures are logged as TimedOut or TransportFailed; only
            // timeouts are converted, and other IO failures are rethrown unchanged at the end.
            if (authenticationRoute) {
                val timedOut = exception.isTimeoutFailure()
                serverApi.diagnostics.record("Authentication", if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to exception.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - localStartMs),
                ))
                if (timedOut) throw AuthenticationTimeoutException(exception)
            }
            throw exception
        } catch (exception: ApiException) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                if (exception.status != 202 || exception.code != "cast_preparation_pending") {
                    serverApi.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
            }
            throw exception
        } catch (exception: Exception) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                serverApi.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw exception
        }
    }
}
