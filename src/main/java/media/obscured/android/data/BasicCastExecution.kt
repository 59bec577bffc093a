/*
 * Runs one OkHttp request for the server API and turns its outcome into a BasicCastCreated or a
 * classified failure. execute builds the call and hands it to awaitCancellable together with a
 * cancel callback and a response handler. It then maps failures by kind. Cancellations and
 * transport errors on traced requests schedule undelivered-cast cleanup and record diagnostics.
 * Authentication timeouts become AuthenticationTimeoutException. Other errors on traced requests
 * still schedule cleanup before they are rethrown.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

private class BasicCastExecution(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?
) {
    suspend fun execute(scope: CoroutineScope): BasicCastCreated {
        // Monotonic start time used for every elapsedRequestMs value recorded below, so changes to
        // the wall clock do not skew durations.
        val requestStartedAt = SystemClock.elapsedRealtime()
        // Only a non-authentication request that carries an Authorization header can claim this.
        // compareAndSet lets just one caller flip the shared flag from true to false, so at most
        // one request is marked as starting the first protected request each time the flag is set.
        val startsFirstProtectedRequest =
            !authenticationRoute &&
                request.header("Authorization") != null &&
                api.firstProtectedRequestPending.compareAndSet(true, false)
        val client =
            responseTimeoutMillis
                ?.let { responseBoundClient(api.client, it) }
                ?: api.client
        val call =
            client.newCall(request).also {
                // Authentication routes get an OkHttp call timeout taken from
                // api.authenticationTimeoutMillis, which bounds the whole call. When it expires,
                // the failure surfaces as an IOException and is classified below.
                if (authenticationRoute) it.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
            }
        // Passed to the response handler, and its element is reported in the transport-failure and
        // authentication diagnostics.
        val responseReceived = Ref.BooleanRef()
        return try {
            call.awaitCancellable(
                BasicCastCancelCallback(request, api),
                BasicCastResponseHandler(
                    responseReceived,
                    request,
                    scope,
                    authenticationRoute,
                    api,
                    requestStartedAt,
                    startsFirstProtectedRequest
                )
            )
        } catch (error: CancellationException) {
            // Coroutine cancellation on a traced request schedules cleanup with reason
            // response_cancelled and records the cancel. The original exception is then rethrown
            // unchanged.
            val trace = request.tag<CastRequestTrace>()
            if (trace != null) {
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled"
                )
                api.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                    )
                )
            }
            throw error
        } catch (error: IOException) {
            // A cancelled call that did not time out is reported as a cancellation when the request is traced.
            val cancelledTrace = request.tag<CastRequestTrace>()
            // This block handles calls that were not cancelled, calls that timed out, and untraced
            // calls. For example, a traced call that timed out becomes a transport failure, while
            // an untraced cancelled call is rethrown as its plain IOException.
            if (!call.isCanceled() || error.isTimeoutFailure() || cancelledTrace == null) {
                val trace = request.tag<CastRequestTrace>()
                if (trace != null) {
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_body_transport_failed"
                    )
                    api.diagnostics.recordException(
                        "CastingSession",
                        "CastPreparationTransportFailed",
                        error,
                        mapOf(
                            "castAttemptId" to trace.castAttemptId,
                            "clientRequestId" to trace.clientRequestId,
                            "serverRequestId" to trace.serverRequestId,
                            "requestHeadersSent" to trace.requestHeadersSent.get(),
                            "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                            "responseReceived" to responseReceived.element,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                            "timedOut" to error.isTimeoutFailure()
                        )
                    )
                    // Traced failures are wrapped with the trace's header flags and ids so callers
                    // can see how far the exchange got. The authentication branch below is never
                    // reached for them.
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
                // Untraced failures land here. Authentication routes record TimedOut or
                // TransportFailed, and only timeouts are converted. Every other IOException
                // propagates unchanged.
                val timedOut = error.isTimeoutFailure()
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        if (timedOut) "TimedOut" else "TransportFailed",
                        mapOf(
                            "responseReceived" to responseReceived.element,
                            "errorCategory" to error::class.java.simpleName,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                        )
                    )
                    if (timedOut) throw AuthenticationTimeoutException(error)
                }
                throw error
            }
            api.scheduleUndeliveredCastCleanup(
                cancelledTrace,
                request.header("Authorization").orEmpty(),
                "response_cancelled"
            )
            api.diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to cancelledTrace.castAttemptId,
                    "clientRequestId" to cancelledTrace.clientRequestId,
                    "serverRequestId" to cancelledTrace.serverRequestId,
                    "requestHeadersSent" to cancelledTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to cancelledTrace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                )
            )
            // Rethrown as a CancellationException with the IOException as its cause, so coroutine
            // callers treat it as cancellation rather than as an ordinary error.
            throw CancellationException("HTTP call cancelled").also {
                it.initCause(error)
            }
        } catch (error: ApiException) {
            // A 202 response with code cast_preparation_pending is passed through without
            // scheduling any cleanup.
            if (error.status == 202 && error.code == "cast_preparation_pending") throw error
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed"
                )
            }
            throw error
        } catch (error: Exception) {
            // Any other exception on a traced request also schedules response_processing_failed
            // cleanup and is then rethrown unchanged.
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed"
                )
            }
            throw error
        }
    }
}
