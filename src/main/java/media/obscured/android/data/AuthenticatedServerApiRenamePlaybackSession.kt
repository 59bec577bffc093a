/*
 * Runs one HTTP call for an authenticated server API and returns the SavedPlaybackSession that the
 * call's response handler produces, turning each failure into diagnostics and a specific
 * exception. Authentication routes get a whole-call timeout, and a non-null response timeout
 * switches to a client from responseBoundClient. When the request carries a CastRequestTrace tag,
 * the failure paths schedule undelivered-cast cleanup, with the request's Authorization header and
 * a reason string. A 202 "cast_preparation_pending" ApiException is the one failure that skips
 * this cleanup. The shared firstProtectedRequestPending flag is claimed here and the result is
 * passed to the handler.
 */
package media.obscured.android.data

import android.os.SystemClock

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.coroutineScope

import kotlin.jvm.internal.Ref

import okhttp3.Request

private suspend fun AuthenticatedServerApi.executeRenamePlaybackSession(
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long? = null,
): SavedPlaybackSession = coroutineScope {
    val requestStartedAt = SystemClock.elapsedRealtime()
    // Short-circuit order matters: authentication routes and requests without an Authorization
    // header never consume the flag, and compareAndSet lets at most one request claim it.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // A mutable box handed to the response handler, so the transport-failure diagnostics below can
    // report its value after the call fails.
    val responseReceived = Ref.BooleanRef()
    // With a null responseTimeoutMillis the API's own client is used unchanged.
    val client =
        responseTimeoutMillis?.let { timeout ->
            responseBoundClient(
                this@executeRenamePlaybackSession.client,
                timeout,
            )
        } ?: this@executeRenamePlaybackSession.client
    val call = client.newCall(request)
    if (authenticationRoute) {
        // OkHttp's Call.timeout() limits the whole call, so an authentication request is bounded
        // end to end by authenticationTimeoutMillis.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    try {
        // The try is the last expression of coroutineScope, so the handler's result from
        // awaitCancellable is the function's return value.
        call.awaitCancellable(
            RenamePlaybackSessionCancelAction(request, this@executeRenamePlaybackSession),
            RenamePlaybackSessionResponseHandler(
                    responseReceived = responseReceived,
                    request = request,
                    scope = this,
                    authenticationRoute = authenticationRoute,
                    api = this@executeRenamePlaybackSession,
                    started = requestStartedAt,
                    firstProtectedRequest = firstProtectedRequest,
                ),
        )
    } catch (error: CancellationException) {
        // For coroutine cancellation, traced cast requests get cleanup and a diagnostic, and the
        // same exception is rethrown so cancellation still propagates.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                ),
            )
        }
        throw error
    } catch (error: IOException) {
        val cancelledCallTrace = request.tag(CastRequestTrace::class.java)
        // A cast request whose call was cancelled (not timed out) is reported as a cancellation.
        if (call.isCanceled()) {
            // A timeout, or an untraced cancelled call, skips this branch and falls through to the
            // transport handling below.
            if (!error.isTimeoutFailure() && cancelledCallTrace != null) {
                scheduleUndeliveredCastCleanup(
                    cancelledCallTrace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to cancelledCallTrace.castAttemptId,
                        "clientRequestId" to cancelledCallTrace.clientRequestId,
                        "serverRequestId" to cancelledCallTrace.serverRequestId,
                        "requestHeadersSent" to cancelledCallTrace.requestHeadersSent.get(),
                        "responseHeadersReceived" to cancelledCallTrace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                    ),
                )
                // Wrapping the IOException keeps the cause while letting callers handle it as a
                // cancellation.
                val cancellation = CancellationException("HTTP call cancelled")
                cancellation.initCause(error)
                throw cancellation
            }
        }
        // A traced cast request ends here as CastSessionTransportException with its trace flags,
        // so the authentication branch below is never reached for it.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
            diagnostics.recordException(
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
                    "timedOut" to error.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = error,
                requestHeadersSent = trace.requestHeadersSent.get(),
                responseHeadersReceived = trace.responseHeadersReceived.get(),
                timedOut = error.isTimeoutFailure(),
                castAttemptId = trace.castAttemptId,
                clientRequestId = trace.clientRequestId,
                serverRequestId = trace.serverRequestId,
            )
        }
        // Only an authentication timeout becomes AuthenticationTimeoutException; any other
        // authentication transport failure is recorded and then rethrown as the original
        // IOException.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt,
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(error)
            }
        }
        throw error
    } catch (error: ApiException) {
        // Both conditions must match to skip cleanup: a 202 with any other code, or
        // "cast_preparation_pending" with another status, still schedules cleanup.
        if (error.status != 202 || error.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let {
                scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_processing_failed")
            }
        }
        throw error
    } catch (error: Exception) {
        // Any other exception thrown by the call or the handler schedules cleanup for traced
        // requests and is rethrown unchanged.
        request.tag(CastRequestTrace::class.java)?.let {
            scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_processing_failed")
        }
        throw error
    }
}
