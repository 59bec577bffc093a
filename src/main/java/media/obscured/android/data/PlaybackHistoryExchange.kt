/*
 * Runs one HTTP call against the authenticated server API inside a coroutine and turns each
 * outcome into either a PlaybackCheckpoint or a classified exception. The call is built first,
 * with an optional response-bound client and an authentication-route timeout. It is then handed to
 * awaitCancellable together with a cancellation object and a PlaybackHistoryResponseHandler, which
 * produces the result. Failures are sorted into coroutine cancellation, transport IOException,
 * ApiException and any other exception. When the request carries a CastRequestTrace tag, each
 * failure path schedules undelivered cast cleanup with its own reason before rethrowing. The
 * BooleanRef shared with the handler tells the failure paths whether a response had already
 * arrived.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

private suspend fun CoroutineScope.playbackHistoryExchange(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
    responseTimeoutMillis: Long?,
): PlaybackCheckpoint {
    val started = SystemClock.elapsedRealtime()
    // The conditions are short-circuited, so compareAndSet only runs for a non-authentication
    // request that carries an Authorization header. Across the whole api, only one such request
    // can flip the shared flag from true to false and be marked as the first protected request.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // With no response timeout, the shared api client is used unchanged.
    val client = responseTimeoutMillis?.let { responseBoundClient(api.client, it) } ?: api.client
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Authentication calls get a whole-call timeout, so a stalled login fails with a timeout
        // IOException, which the transport branch reports as TimedOut.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // The handler sets this flag when a response arrives. The transport branches read it to tell a
    // failure before the response from one after it, such as a failure while reading the body.
    val responseReceived = Ref.BooleanRef()
    val cancellation = PlaybackHistoryCancellation(
        request = request,
        api = api,
    )
    val responseHandler = PlaybackHistoryResponseHandler(
        responseReceived = responseReceived,
        request = request,
        scope = this,
        authenticationRoute = authenticationRoute,
        api = api,
        started = started,
        firstProtectedRequest = firstProtectedRequest,
    )
    // java.util.concurrent.CancellationException is itself an Exception, so its catch must stay
    // ahead of the final catch-all or cancellations would be treated as processing failures.
    return try {
        call.awaitCancellable(
            cancellation,
            responseHandler,
        )
    } catch (cancelled: CancellationException) {
        // A coroutine cancellation on a cast request still schedules cleanup and records how far
        // the request got before the cancellation is rethrown.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                )
            )
        }
        throw cancelled
    } catch (transport: IOException) {
        val castTrace = request.tag(CastRequestTrace::class.java)
        val callCancelled = call.isCanceled()
        // A cancelled call that did not time out is reported as a coroutine cancellation.
        if (callCancelled && !transport.isTimeoutFailure() && castTrace != null) {
            api.scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            api.diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                )
            )
            // The original IOException is kept as the cause so the transport detail is not lost.
            throw CancellationException("HTTP call cancelled").apply { initCause(transport) }
        }
        // Any other transport failure on a cast request, timeout or not, is rethrown as
        // CastSessionTransportException carrying the header progress flags and the request ids.
        if (castTrace != null) {
            api.scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            api.diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                transport,
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived.element,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    "timedOut" to transport.isTimeoutFailure(),
                )
            )
            throw CastSessionTransportException(
                transport,
                castTrace.requestHeadersSent.get(),
                castTrace.responseHeadersReceived.get(),
                transport.isTimeoutFailure(),
                castTrace.castAttemptId,
                castTrace.clientRequestId,
                castTrace.serverRequestId,
            )
        }
        // On the authentication route only timeouts are converted, to
        // AuthenticationTimeoutException. Other transport errors are recorded and then rethrown
        // unchanged.
        if (authenticationRoute) {
            val timedOut = transport.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to transport.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                )
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(transport)
            }
        }
        throw transport
    } catch (rejected: ApiException) {
        val trace = request.tag(CastRequestTrace::class.java)
        // A 202 with code cast_preparation_pending is the pending state signalled by the handler,
        // so cleanup is skipped for it. For example, status 202 with that code means no cleanup,
        // while status 409 with any code on a traced request schedules cleanup.
        if (
            (rejected.status != 202 || rejected.code != "cast_preparation_pending") &&
            trace != null
        ) {
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw rejected
    } catch (failure: Exception) {
        request.tag(CastRequestTrace::class.java)?.let {
            api.scheduleUndeliveredCastCleanup(
                it,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw failure
    }
}
