/*
 * Runs one HTTP call for a playback checkpoint and returns either the parsed checkpoint or a
 * categorized exception. The call is built from the shared client, optionally bounded by a
 * response timeout, and passed to awaitCancellable along with a cancel-cleanup object and
 * CheckpointPlaybackResponseHandler. The handler parses the response and sets the shared
 * responseStarted flag, so a transport error can report whether a response had begun. When the
 * request carries a CastRequestTrace tag, each failure branch schedules undelivered-cast cleanup
 * with its own reason before rethrowing. The catch clauses are checked in order: cancellation,
 * then IOException, then ApiException, then any other Exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Executes a checkpoint playback request with the optional response timeout, recording cast and
 * authentication diagnostics and scheduling cast cleanup before rethrowing cancellation, transport
 * or response-processing failures.
 */
internal suspend fun CoroutineScope.executeCheckpointPlaybackRequest(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
    responseTimeoutMillis: Long?,
): PlaybackCheckpoint {
    val startedAt = SystemClock.elapsedRealtime()
    // The check short-circuits, so authentication routes and requests without an Authorization
    // header never touch the flag. Otherwise compareAndSet flips the shared flag only once, so
    // across all calls on this api just one protected request is marked as the first.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
    val callClient =
        if (responseTimeoutMillis != null) {
            // Falls back to the shared client when responseBoundClient returns null.
            responseBoundClient(api.client, responseTimeoutMillis) ?: api.client
        } else {
            api.client
        }
    val call = callClient.newCall(request)
    if (authenticationRoute) {
        // Authentication requests get a whole-call timeout taken from
        // api.authenticationTimeoutMillis, which applies to this call only.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // The handler sets this when it starts processing a response. The IOException branch reports
    // it as responseReceived, which tells a body failure apart from a failure before any response
    // arrived.
    val responseStarted = Ref.BooleanRef()
    return try {
        call.awaitCancellable(CheckpointPlaybackCancelCleanup(request, api),
            CheckpointPlaybackResponseHandler(
                responseStarted,
                request,
                this,
                authenticationRoute,
                api,
                startedAt,
                firstProtectedRequest,
            ))
    } catch (error: CancellationException) {
        // Only traced cast requests get cleanup and diagnostics here; the cancellation is rethrown
        // unchanged in every case.
        request.tag<CastRequestTrace>()?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
            api.diagnostics.record(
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
        throw error
    } catch (error: IOException) {
        val trace = request.tag<CastRequestTrace>()
        // For traced cast requests, an IOException from a call that was cancelled, and did not
        // time out, is turned into a CancellationException. Callers then see coroutine
        // cancellation rather than a transport error. Untraced cancelled calls fall through to the
        // branches below.
        if (call.isCanceled() && !error.isTimeoutFailure() && trace != null) {
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
            api.diagnostics.record(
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
            throw CancellationException("HTTP call cancelled").initCause(error)
        }
        // A traced cast request that failed in transport is cleaned up and wrapped in
        // CastSessionTransportException, which carries the header progress flags, the timeout flag
        // and the three ids.
        request.tag<CastRequestTrace>()?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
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
                    "responseReceived" to responseStarted.element,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    "timedOut" to error.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                error,
                trace.requestHeadersSent.get(),
                trace.responseHeadersReceived.get(),
                error.isTimeoutFailure(),
                trace.castAttemptId,
                trace.clientRequestId,
                trace.serverRequestId,
            )
        }
        // For an untraced authentication request, a timeout becomes
        // AuthenticationTimeoutException. Other transport failures are recorded and then rethrown
        // as the original IOException.
        if (authenticationRoute) {
            val timeout = error.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timeout) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseStarted.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                ),
            )
            if (timeout) {
                throw AuthenticationTimeoutException(error)
            }
        }
        throw error
    } catch (error: ApiException) {
        // A pending cast preparation is not a failed delivery, so no cleanup is scheduled for it.
        if (error.status != 202 || error.code != "cast_preparation_pending") {
            // Every other ApiException schedules cleanup for traced cast requests, including a 202
            // with any code other than cast_preparation_pending.
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
            }
        }
        throw error
    } catch (error: Exception) {
        // Catches anything else the handler throws, such as a checkpoint decoding failure. Kotlin
        // picks the first matching catch clause, so cancellation, IOException and ApiException
        // never reach this one.
        request.tag<CastRequestTrace>()?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
        }
        throw error
    }
}
