/*
 * Runs one HTTP request for a logical folder tree and waits for it in a way that can be cancelled,
 * then hands the response to a LogicalFoldersResponseHandler. Authentication routes get a call
 * timeout, and a non-null response timeout swaps in a response-bound client. Each catch block
 * rethrows. When the request carries a CastRequestTrace tag, the block first schedules undelivered
 * cast cleanup with a reason that matches the failure, except for a 202 cast_preparation_pending
 * response. Cast transport failures become CastSessionTransportException, and authentication
 * timeouts without a cast tag become AuthenticationTimeoutException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request

private suspend fun AuthenticatedServerApi.executeLogicalFolders(
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
    scope: CoroutineScope,
): LogicalFolderTree {
    // A monotonic start time, so elapsedRequestMs in the diagnostics is not skewed by wall-clock
    // changes.
    val startedAt = SystemClock.elapsedRealtime()
    // Evaluation stops at the first false condition, so the shared flag is consumed only by a
    // protected request that has an Authorization header. compareAndSet ensures that just one
    // caller sees true.
    val firstProtectedTraffic =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    // With null the shared client is kept. With a value, responseBoundClient wraps the shared
    // client.
    val client = responseTimeoutMillis?.let { responseBoundClient(this.client, it) } ?: this.client
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Only authentication requests override the call's overall timeout.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside the response callback, so transport-failure diagnostics can tell whether a
    // response had arrived before the failure.
    var responseReceived = false
    return try {
        // The first callback schedules cast cleanup with reason response_cancelled. The second
        // marks responseReceived and passes the response to a fresh handler.
        call.awaitCancellable(
            {
                val trace = request.tag(CastRequestTrace::class.java)
                if (trace != null) {
                    scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                }
            },
            { response ->
                responseReceived = true
                LogicalFoldersResponseHandler(Ref.BooleanRef(), request, scope, authenticationRoute, this, startedAt, firstProtectedTraffic)(response)
            },
        )
    } catch (cause: CancellationException) {
        // On cancellation, cast calls get cleanup and a CastSessionRequestCancelled event before
        // the same exception is rethrown, so cancellation keeps propagating.
        val trace = request.tag(CastRequestTrace::class.java)
        if (trace != null) {
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                ),
            )
        }
        throw cause
    } catch (cause: IOException) {
        val trace = request.tag(CastRequestTrace::class.java)
        // A non-timeout failure of a cancelled cast call is reported as a cancellation.
        if (call.isCanceled() && !cause.isTimeoutFailure() && trace != null) {
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                ),
            )
            // Rethrown as a CancellationException that keeps the IOException as its cause, so the
            // transport-failure handling below is skipped.
            throw CancellationException("HTTP call cancelled").apply { initCause(cause) }
        }
        // Reached on a timeout, or on a failure of a call that was not cancelled. Cast calls are
        // logged with the timeout flag and wrapped with their trace ids and header progress.
        val castTrace = request.tag(CastRequestTrace::class.java)
        if (castTrace != null) {
            scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                cause,
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                    "timedOut" to cause.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = cause,
                requestHeadersSent = castTrace.requestHeadersSent.get(),
                responseHeadersReceived = castTrace.responseHeadersReceived.get(),
                timedOut = cause.isTimeoutFailure(),
                castAttemptId = castTrace.castAttemptId,
                clientRequestId = castTrace.clientRequestId,
                serverRequestId = castTrace.serverRequestId,
            )
        }
        // Only requests without a cast tag get here. A timeout is rethrown as
        // AuthenticationTimeoutException, and any other transport failure falls through and
        // rethrows the original IOException.
        if (authenticationRoute) {
            val timedOut = cause.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to cause.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - startedAt),
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(cause)
            }
        }
        // Non-authentication transport failures without a cast tag are rethrown unchanged and not
        // recorded.
        throw cause
    } catch (cause: ApiException) {
        // A 202 cast_preparation_pending response schedules no cast cleanup.
        if (!(cause.status == 202 && cause.code == "cast_preparation_pending")) {
            // For example, status 202 with code cast_preparation_pending skips cleanup, while
            // status 202 with any other code schedules response_processing_failed.
            val trace = request.tag(CastRequestTrace::class.java)
            if (trace != null) {
                scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw cause
    } catch (cause: Exception) {
        // A catch-all after the specific handlers. Any other exception schedules
        // response_processing_failed cleanup, records no diagnostics and is rethrown.
        val trace = request.tag(CastRequestTrace::class.java)
        if (trace != null) {
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw cause
    }
}
