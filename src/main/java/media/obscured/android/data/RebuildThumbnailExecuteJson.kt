/*
 * Runs one HTTP request inside a coroutine and returns the Map<String, Boolean> produced through
 * awaitCancellable, turning failures into cast cleanup, diagnostics and narrower exceptions.
 * invoke picks a client, starts the call, and hands it to awaitCancellable together with a cancel
 * action and a response handler. The handler reports back through markResponseReceived, so later
 * failure records can say whether a response arrived. Requests tagged with a CastRequestTrace get
 * undelivered-cast cleanup scheduled on cancellation and on failures, except an ApiException for a
 * pending cast preparation. serverApi.firstProtectedRequestPending is shared across calls and is
 * consumed by the first qualifying request.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Executes [request] and awaits its decoded JSON body, reporting cancellations, transport failures
 * and response processing failures for cast and authentication requests.
 */
class RebuildThumbnailExecuteJson(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val serverApi: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {

    internal suspend operator fun invoke(scope: CoroutineScope): Map<String, Boolean> {
        // Monotonic start time, so wall-clock changes do not skew the timing. Every
        // elapsedRequestMs below and the handler's timing measure from here.
        val startedAt = SystemClock.elapsedRealtime()
        // The conditions short-circuit in this order, so only a non-authentication request that
        // carries an Authorization header can claim the first-request flag. Only the first such
        // request sees compareAndSet succeed.
        val firstProtectedRequest = !authenticationRoute
            && request.header("Authorization") != null
            && serverApi.firstProtectedRequestPending.compareAndSet(true, false)
        // A null responseTimeoutMillis, or a null result from responseBoundClient, falls back to
        // the shared serverApi.client.
        val responseClient = responseTimeoutMillis?.let { bounded ->
            responseBoundClient(serverApi.client, bounded) ?: serverApi.client
        } ?: serverApi.client
        val call = responseClient.newCall(request)
        // Authentication calls get an extra whole-call deadline from authenticationTimeoutMillis.
        // It is set on this Call only, so the shared client keeps its own settings.
        if (authenticationRoute) {
            call.timeout().timeout(serverApi.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set by the handler through markResponseReceived, and read only in the IOException
        // branch. It tells a failure before any response apart from one that happened after a
        // response arrived.
        var responseReceived = false
        // This CancellationException is java.util.concurrent's, which is an IllegalStateException,
        // so its catch must stay ahead of the general Exception catch. Otherwise cancellations
        // would be treated as processing failures.
        try {
            return call.awaitCancellable(
                RebuildThumbnailCancelAction(request, serverApi),
                RebuildThumbnailResponseHandler(
                    request = request,
                    scope = scope,
                    authenticationRoute = authenticationRoute,
                    serverApi = serverApi,
                    startedAt = startedAt,
                    firstProtectedRequest = firstProtectedRequest,
                    markResponseReceived = { responseReceived = true },
                ),
            )
        } catch (caught: CancellationException) {
            // Coroutine cancellation is not a transport failure. A cast trace still gets its
            // cleanup scheduled and the cancellation recorded.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                serverApi.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                serverApi.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
            }
            // Rethrown unchanged so that cancellation keeps propagating to the caller.
            throw caught
        } catch (caught: IOException) {
            val trace = request.tag(CastRequestTrace::class.java)
            // A canceled call that did not time out is treated as cancellation, not as a transport
            // failure. It gets the same cleanup and record as above and is rethrown as a
            // CancellationException with the IOException as its cause. Timeouts skip this branch
            // and fall through to transport handling.
            if (call.isCanceled() && !caught.isTimeoutFailure() && trace != null) {
                serverApi.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                serverApi.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                throw CancellationException("HTTP call cancelled").also { it.initCause(caught) }
            }
            // Remaining IOExceptions on cast requests schedule cleanup, record the failure with
            // timing and header flags, and are wrapped in CastSessionTransportException. Because
            // of this throw, traced requests never reach the authentication branch.
            request.tag(CastRequestTrace::class.java)?.let { transportTrace ->
                serverApi.scheduleUndeliveredCastCleanup(
                    transportTrace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                serverApi.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    caught,
                    mapOf(
                        "castAttemptId" to transportTrace.castAttemptId,
                        "clientRequestId" to transportTrace.clientRequestId,
                        "serverRequestId" to transportTrace.serverRequestId,
                        "requestHeadersSent" to transportTrace.requestHeadersSent.get(),
                        "responseHeadersReceived" to transportTrace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        "timedOut" to caught.isTimeoutFailure(),
                    ),
                )
                throw CastSessionTransportException(
                    cause = caught,
                    requestHeadersSent = transportTrace.requestHeadersSent.get(),
                    responseHeadersReceived = transportTrace.responseHeadersReceived.get(),
                    timedOut = caught.isTimeoutFailure(),
                    castAttemptId = transportTrace.castAttemptId,
                    clientRequestId = transportTrace.clientRequestId,
                    serverRequestId = transportTrace.serverRequestId,
                )
            }
            // Only untraced requests arrive here. Authentication failures are recorded as TimedOut
            // or TransportFailed, and only a timeout is replaced by
            // AuthenticationTimeoutException; other IOExceptions fall through.
            if (authenticationRoute) {
                val timedOut = caught.isTimeoutFailure()
                serverApi.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to caught::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    ),
                )
                if (timedOut) throw AuthenticationTimeoutException(caught)
            }
            // Untraced authentication failures that did not time out, and all untraced
            // non-authentication failures, propagate as the original IOException.
            throw caught
        } catch (caught: ApiException) {
            // Only a 202 with code cast_preparation_pending skips cleanup. Any other pairing
            // schedules it for traced requests, for example 202 with a different code, or 500 with
            // cast_preparation_pending. The exception is rethrown either way.
            if (caught.status != 202 || caught.code != "cast_preparation_pending") {
                request.tag(CastRequestTrace::class.java)?.let { responseTrace ->
                    serverApi.scheduleUndeliveredCastCleanup(
                        responseTrace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
            }
            throw caught
        } catch (caught: Exception) {
            // Any other exception schedules the same processing-failure cleanup for traced
            // requests and is rethrown unchanged.
            request.tag(CastRequestTrace::class.java)?.let { responseTrace ->
                serverApi.scheduleUndeliveredCastCleanup(
                    responseTrace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw caught
        }
    }
}
