/*
 * Runs one HTTP call that yields CastSettings and maps each way it can fail onto cleanup,
 * diagnostics and the exception the caller sees. The call goes through awaitCancellable with an
 * UndeliveredCastCleanupOnCancel callback and a CastSettingsResponseHandler, which gets the
 * responseReceived flag that the catch blocks later read. Requests tagged with a CastRequestTrace
 * get api.scheduleUndeliveredCastCleanup with a reason string on cancellation, transport failure
 * or processing failure, except after a 202 cast_preparation_pending reply. Untraced
 * authentication calls record their own diagnostics and turn timeouts into
 * AuthenticationTimeoutException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

suspend fun CoroutineScope.executeCastSettingsRequest(
    api: AuthenticatedServerApi,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?
): CastSettings {
    // elapsedRealtime is monotonic, so every elapsedRequestMs below stays valid even if the wall
    // clock changes mid-request.
    val requestStartedAt = SystemClock.elapsedRealtime()
    // compareAndSet lets only one request take the first-protected flag; the short-circuit leaves
    // the flag set for authentication routes and for requests without an Authorization header.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // A non-null timeout swaps in a client from responseBoundClient; null keeps the shared
    // api.client.
    val requestClient = responseTimeoutMillis
        ?.let { responseBoundClient(api.client, it) }
        ?: api.client
    val call = requestClient.newCall(request)
    if (authenticationRoute) {
        // Authentication calls get a whole-call timeout on this call only, leaving the client's
        // settings untouched.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Passed to the handler; the catch blocks read its element to report whether a response had
    // arrived before the failure.
    val responseReceived = Ref.BooleanRef()

    try {
        return call.awaitCancellable(
            UndeliveredCastCleanupOnCancel(request, api),
            CastSettingsResponseHandler(
                responseReceived = responseReceived,
                request = request,
                scope = this,
                authenticationRoute = authenticationRoute,
                api = api,
                started = requestStartedAt,
                firstProtectedRequest = firstProtectedRequest
            )
        )
    } catch (error: CancellationException) {
        // The coroutine was cancelled; traced requests schedule cleanup and log before the same
        // exception is rethrown so cancellation still propagates.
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                )
            )
        }
        throw error
    } catch (error: IOException) {
        // An IOException on a call cancelled for a reason other than a timeout counts as
        // cancellation; timeouts fall through so they stay transport failures.
        if (call.isCanceled() && !error.isTimeoutFailure()) {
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                    )
                )
                // Rethrown as cancellation with the IOException as cause; since it is thrown from
                // inside a catch block, the sibling catches below do not see it.
                throw CancellationException("HTTP call cancelled").apply {
                    initCause(error)
                }
            }
        }
        // Traced requests always end here with a CastSessionTransportException carrying the
        // trace's progress flags, so the authentication branch below only handles untraced
        // requests.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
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
        // For an untraced authentication call, a timeout becomes AuthenticationTimeoutException,
        // and any other IOException is rethrown unchanged at the end.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAt
                )
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(error)
            }
        }
        throw error
    } catch (error: ApiException) {
        // Only status 202 with code cast_preparation_pending skips cleanup; for example, 202 with
        // another code, or 500 with that code, still schedules it.
        if (
            error.status != 202 ||
            error.code != "cast_preparation_pending"
        ) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed"
                )
            }
        }
        throw error
    } catch (error: Exception) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed"
            )
        }
        throw error
    }
}
