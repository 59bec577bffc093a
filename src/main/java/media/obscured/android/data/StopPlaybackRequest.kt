/*
 * Sends one prepared HTTP request through the authenticated API's client and returns the
 * string-to-boolean map that StopPlaybackResponseHandler decodes from the response. The handler
 * and the catch blocks share a BooleanRef, so failure reports can tell whether a response had
 * already arrived. When the request carries a CastRequestTrace, failure paths schedule undelivered
 * cast cleanup with a reason matching the failure. A 202 ApiException with code
 * cast_preparation_pending is the one failure that skips it. Transport failures are rewrapped by
 * kind: cancellation, cast transport failure, or authentication timeout.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request

/**
 * The authenticationRoute flag switches timeouts, diagnostics and error mapping between
 * authentication calls and ordinary protected calls.
 */
private class StopPlaybackRequest(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    suspend fun execute(scope: CoroutineScope): Map<String, Boolean> {
        val started = SystemClock.elapsedRealtime()
        // The && chain short-circuits, so only a non-authentication request with an Authorization
        // header can flip the shared flag. compareAndSet lets exactly one such request claim it.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // A null timeout, or a null result from responseBoundClient, falls back to the shared
        // api.client.
        val requestClient = responseTimeoutMillis?.let { timeout ->
            responseBoundClient(api.client, timeout) ?: api.client
        } ?: api.client
        val call = requestClient.newCall(request)
        if (authenticationRoute) {
            // Authentication calls get a whole-call timeout on this Call only. It is set before
            // the call is awaited.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // The response handler sets this flag on entry. An IOException caught later can then
        // report whether it happened before or after a response arrived, for example while reading
        // the body.
        val responseReceived = Ref.BooleanRef()
        return try {
            // The first argument schedules the same response_cancelled cleanup as the
            // CancellationException path. The second turns the response into the result.
            call.awaitCancellable(
                {
                    request.tag<CastRequestTrace>()?.let { trace ->
                        api.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_cancelled",
                        )
                    }
                },
                StopPlaybackResponseHandler(
                    responseReceived = responseReceived,
                    request = request,
                    scope = scope,
                    authenticationRoute = authenticationRoute,
                    api = api,
                    started = started,
                    firstProtectedRequest = firstProtectedRequest,
                ),
            )
        } catch (exception: CancellationException) {
            // Coroutine cancellation records cleanup and a cancellation event for traced requests,
            // then rethrows unchanged so the cancellation still propagates.
            request.tag<CastRequestTrace>()?.let { trace ->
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
            }
            throw exception
        } catch (exception: IOException) {
            // An IOException from a call that was cancelled, rather than one that timed out, is
            // reported as a cancellation. Only traced requests are converted here. Untraced
            // cancelled calls fall through to the generic handling below.
            if (call.isCanceled() && !exception.isTimeoutFailure()) {
                request.tag<CastRequestTrace>()?.let { trace ->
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
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                        ),
                    )
                    // Wrapping in CancellationException makes callers treat an explicit call
                    // cancel like coroutine cancellation. The original IOException is kept as the
                    // cause.
                    throw CancellationException("HTTP call cancelled").apply { initCause(exception) }
                }
            }
            // Other transport failures on traced requests are replaced by
            // CastSessionTransportException. It carries whether request headers were sent, whether
            // response headers arrived, and whether the failure was a timeout.
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                        "timedOut" to exception.isTimeoutFailure(),
                    ),
                )
                throw CastSessionTransportException(
                    exception,
                    trace.requestHeadersSent.get(),
                    trace.responseHeadersReceived.get(),
                    exception.isTimeoutFailure(),
                    trace.castAttemptId,
                    trace.clientRequestId,
                    trace.serverRequestId,
                )
            }
            // Untraced authentication failures are recorded as TimedOut or TransportFailed. Only
            // timeouts become AuthenticationTimeoutException. Every other IOException is rethrown
            // as is.
            if (authenticationRoute) {
                val failureCategory = if (exception.isTimeoutFailure()) "TimedOut" else "TransportFailed"
                api.diagnostics.record(
                    "Authentication",
                    failureCategory,
                    mapOf(
                        "responseReceived" to responseReceived.element,
                        "errorCategory" to exception.javaClass.simpleName,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
                if (exception.isTimeoutFailure()) throw AuthenticationTimeoutException(exception)
            }
            throw exception
        } catch (exception: ApiException) {
            // A 202 with cast_preparation_pending means preparation is still under way, so no
            // cleanup is scheduled. Any other status or code counts as a processing failure.
            if (exception.status != 202 || exception.code != "cast_preparation_pending") {
                request.tag<CastRequestTrace>()?.let { trace ->
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
            }
            throw exception
        } catch (exception: Exception) {
            // Any remaining exception, such as a decoding error from the handler, schedules
            // processing-failure cleanup for traced requests and is rethrown unchanged.
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw exception
        }
    }
}
