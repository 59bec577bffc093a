/*
 * Runs one HTTP request on the IO dispatcher and returns the decoded PairingStarted, or turns each
 * failure into a typed exception. StartPairingResponseHandler reads and checks the response, and
 * StartPairingResponseCancelled is the cancellation callback. Both go to awaitCancellable.
 * Failures are sorted four ways: coroutine cancellation, transport IOExceptions, ApiException, and
 * any other exception. For a request tagged with CastRequestTrace, every failure path schedules
 * undelivered cast cleanup with a reason string, except a 202 "cast_preparation_pending".
 * Authentication routes get their own call timeout and their own timeout exception. The api's
 * firstProtectedRequestPending flag is shared by all calls.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun AuthenticatedServerApi.executeJson(
    request: Request,
    authenticationRoute: Boolean = false,
    responseTimeoutMillis: Long? = null,
): PairingStarted = withContext(Dispatchers.IO) {
    // The first authenticated request records its latency and outcome once; compareAndSet consumes the flag.
    val firstProtectedRequest = !authenticationRoute && request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // This is a monotonic start time, taken before the client is chosen. Every elapsedRequestMs
    // value here and in the handler is measured from it.
    val started = SystemClock.elapsedRealtime()
    // When responseTimeoutMillis is null, the shared client is used unchanged.
    val effectiveClient = responseTimeoutMillis?.let { responseBoundClient(client, it) } ?: client
    val call = effectiveClient.newCall(request)
    // This sets OkHttp's whole-call timeout for authentication routes only, using
    // authenticationTimeoutMillis. Other routes keep the client's own timeouts.
    if (authenticationRoute) call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    // This mutable box is shared with the handler, which sets it as soon as a response arrives.
    // The catch blocks then report whether a failure happened before or after a response was
    // received.
    val responseReceived = Ref.BooleanRef()
    try {
        // Exceptions thrown inside the handler, such as ApiException or parse failures, come out
        // of this call and reach the catch clauses below.
        call.awaitCancellable(
            StartPairingResponseCancelled(
                request,
                this@executeJson,
            ),
            StartPairingResponseHandler(
                responseReceived,
                request,
                this,
                authenticationRoute,
                this@executeJson,
                started,
                firstProtectedRequest,
            ),
        )
    } catch (cancellation: CancellationException) {
        // Cancellation schedules cleanup for an undelivered cast request.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
            // The diagnostic keeps the header-sent and header-received flags so cancellations
            // before and after the server replied can be told apart.
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
        }
        // The same exception is rethrown so that coroutine cancellation still propagates to the
        // caller.
        throw cancellation
    } catch (cause: IOException) {
        // A cancelled call that did not time out is reported as cancellation, not as a transport failure.
        val cancelledTrace = request.tag(CastRequestTrace::class.java)
        // All three conditions must hold. A cancelled call that fails with a plain IOException on
        // a traced cast request is rethrown as cancellation. A timeout on that same call falls
        // through to the transport-failure path below.
        if (call.isCanceled() && !cause.isTimeoutFailure() && cancelledTrace != null) {
            scheduleUndeliveredCastCleanup(cancelledTrace, request.header("Authorization").orEmpty(), "response_cancelled")
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to cancelledTrace.castAttemptId,
                    "clientRequestId" to cancelledTrace.clientRequestId,
                    "serverRequestId" to cancelledTrace.serverRequestId,
                    "requestHeadersSent" to cancelledTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to cancelledTrace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            val cancellation = CancellationException("HTTP call cancelled")
            // The IOException is kept as the cause, so the cancellation still shows the transport
            // error behind it.
            cancellation.initCause(cause)
            throw cancellation
        }
        // This path covers timeouts and non-cancel transport failures on cast requests. The reason
        // string differs from the cancellation path.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
            diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                cause,
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived.element,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    "timedOut" to cause.isTimeoutFailure(),
                ),
            )
            // It is thrown from inside a catch block, so the ApiException and Exception clauses
            // below do not catch it a second time.
            throw CastSessionTransportException(
                cause,
                trace.requestHeadersSent.get(),
                trace.responseHeadersReceived.get(),
                cause.isTimeoutFailure(),
                trace.castAttemptId,
                trace.clientRequestId,
                trace.serverRequestId,
            )
        }
        // This is reached only for requests without a cast trace. Authentication failures are
        // logged as TimedOut or TransportFailed.
        if (authenticationRoute) {
            val timedOut = cause.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to cause.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            // Only timeouts are wrapped. Other authentication transport failures are rethrown as
            // the original IOException below.
            if (timedOut) throw AuthenticationTimeoutException(cause)
        }
        throw cause
    } catch (cause: ApiException) {
        // A 202 with "cast_preparation_pending" is the pending-preparation result from the
        // handler, and it schedules no cleanup. For example, a 202 with any other code, or a 500,
        // on a cast request does schedule cleanup.
        if (cause.status != 202 || cause.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
            }
        }
        throw cause
    } catch (cause: Exception) {
        // This catches what remains, such as success-body decode failures from the handler on
        // non-authentication routes.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
        }
        throw cause
    }
}
