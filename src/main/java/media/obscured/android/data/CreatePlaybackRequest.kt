/*
 * Runs one HTTP call for a playback or authentication request and maps each failure to cleanup,
 * diagnostics or a typed exception. invoke chooses a client and call timeout, then awaits the call
 * with a cancel action and a response handler. The handler shares a responseReceived flag that the
 * IOException branch reports. When the request carries a CastRequestTrace tag, most failures
 * schedule cleanup of the undelivered cast, with a reason string naming the failure stage. Every
 * branch ends by throwing, so callers see either the PlaybackCreated result or an exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

private class CreatePlaybackRequest(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?
) {
    suspend operator fun invoke(scope: CoroutineScope): PlaybackCreated {
        val startedAt = SystemClock.elapsedRealtime()
        // Short-circuiting means compareAndSet runs only for non-authentication requests with an
        // Authorization header. The shared flag then flips once, so only the first such request
        // gets true; later ones see false.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // A null responseTimeoutMillis leaves api.client unchanged.
        val client = responseTimeoutMillis?.let { timeoutMillis ->
            responseBoundClient(api.client, timeoutMillis)
        } ?: api.client
        val call = client.newCall(request)
        // Only authentication routes get a whole-call timeout from
        // api.authenticationTimeoutMillis; other routes keep the client's own timeouts.
        if (authenticationRoute) {
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // PlaybackResponseHandler receives this ref, and the IOException branch reads it to report
        // whether a response arrived before the failure.
        val responseReceived = Ref.BooleanRef()
        return try {
            call.awaitCancellable(
                PlaybackCancelAction(request, api),
                PlaybackResponseHandler(
                    responseReceived,
                    request,
                    scope,
                    authenticationRoute,
                    api,
                    startedAt,
                    firstProtectedRequest
                )
            )
        } catch (exception: CancellationException) {
            // For traced requests, coroutine cancellation schedules cleanup and records
            // diagnostics before the same exception is rethrown, so cancellation still propagates.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
            }
            throw exception
        } catch (exception: IOException) {
            val trace = request.tag(CastRequestTrace::class.java)
            // A cast request cancelled without a timeout surfaces as a coroutine cancellation.
            if (call.isCanceled() && !exception.isTimeoutFailure() && trace != null) {
                // The original IOException is kept as the cause, so the transport detail survives
                // the conversion.
                val readableCancellation = CancellationException("HTTP call cancelled")
                readableCancellation.initCause(exception)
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
                throw readableCancellation
            }
            // Any other traced IOException becomes a CastSessionTransportException carrying the
            // trace ids, header flags and timeout status. Timeouts are included here, so untraced
            // requests are the only ones that reach the authentication branch.
            if (trace != null) {
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed"
                )
                api.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    exception,
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived.element,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                        "timedOut" to exception.isTimeoutFailure()
                    )
                )
                throw CastSessionTransportException(
                    cause = exception,
                    requestHeadersSent = trace.requestHeadersSent.get(),
                    responseHeadersReceived = trace.responseHeadersReceived.get(),
                    timedOut = exception.isTimeoutFailure(),
                    castAttemptId = trace.castAttemptId,
                    clientRequestId = trace.clientRequestId,
                    serverRequestId = trace.serverRequestId
                )
            }
            // An untraced authentication failure is recorded as TimedOut or TransportFailed. Only
            // a timeout is converted to AuthenticationTimeoutException; other failures fall
            // through and are rethrown unchanged.
            if (authenticationRoute) {
                val timedOut = exception.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived.element,
                        "errorCategory" to exception::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt
                    )
                )
                if (timedOut) {
                    throw AuthenticationTimeoutException(exception)
                }
            }
            throw exception
        } catch (exception: ApiException) {
            // A status of 202 with code cast_preparation_pending is the only ApiException that
            // skips cleanup. Any other ApiException on a traced request schedules cleanup with
            // response_processing_failed.
            val pendingUnfinished = exception.status == 202 &&
                exception.code == "cast_preparation_pending"
            if (!pendingUnfinished) {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed"
                    )
                }
            }
            throw exception
        } catch (exception: Exception) {
            // Any remaining exception on a traced request schedules cleanup before being rethrown
            // unchanged.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed"
                )
            }
            throw exception
        }
    }
}
