/*
 * Sends an OkHttp request for AuthenticatedServerApi and passes the response to
 * AuthenticatedServerApiLogoutResponseHandler, which returns a map of strings to booleans. It also
 * turns failures into diagnostics and typed exceptions. Requests tagged with a CastRequestTrace
 * get an undelivered-cast cleanup scheduled on every failure path except one: an ApiException with
 * status 202 and code cast_preparation_pending. A BooleanRef is shared with the handler, so a
 * transport failure can report whether a response had already arrived when it happened.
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
 * When responseTimeoutMillis is null, the API's own client is used unchanged. Authentication
 * routes also get a whole-call timeout of authenticationTimeoutMillis.
 */
suspend fun AuthenticatedServerApi.logoutExecuteJson(
    scope: CoroutineScope,
    request: Request,
    authenticationRoute: Boolean,
    responseTimeoutMillis: Long? = null,
): Map<String, Boolean> {
    val started = SystemClock.elapsedRealtime()
    // Because of short-circuiting, the pending flag is only consumed for non-authentication
    // requests that carry an Authorization header. The compareAndSet then lets only the first
    // caller that finds it true get true.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    val client = responseTimeoutMillis?.let { responseBoundClient(client, it) } ?: client
    val call = client.newCall(request)
    if (authenticationRoute) call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    // The handler sets this to true as soon as it is invoked. A later IOException can then be
    // reported with responseReceived true, meaning the body read failed after the response
    // arrived.
    val responseReceived = Ref.BooleanRef()
    try {
        return call.awaitCancellable(
            LogoutCancelCleanup(request, this),
            AuthenticatedServerApiLogoutResponseHandler(
                responseReceived = responseReceived,
                request = request,
                scope = scope,
                authenticationRoute = authenticationRoute,
                api = this,
                started = started,
                firstProtectedRequest = firstProtectedRequest,
            ),
        )
    } catch (cancellation: CancellationException) {
        // On coroutine cancellation, cast requests get cleanup and a cancellation event. The
        // exception is then rethrown unchanged so cancellation keeps propagating. A missing
        // Authorization header is passed on as an empty string.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
        }
        throw cancellation
    } catch (error: IOException) {
        val trace = request.tag(CastRequestTrace::class.java)
        // An IOException from a call that was cancelled, rather than one that timed out, is
        // rethrown as a CancellationException with the IOException as its cause. The timeout check
        // keeps timeouts, which may also show the call as cancelled, on the transport-failure path
        // below.
        if (call.isCanceled() && !error.isTimeoutFailure() && trace != null) {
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            throw CancellationException("HTTP call cancelled").apply { initCause(error) }
        }
        // Any other IO failure on a cast request becomes a CastSessionTransportException. It
        // carries whether request headers were sent, whether response headers came back, and
        // whether the failure was a timeout.
        if (trace != null) {
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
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
        // Only timeouts on authentication routes are converted, into
        // AuthenticationTimeoutException. Other transport errors there are only recorded, then
        // rethrown unchanged below, as are IO errors on non-cast, non-authentication requests.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(error)
        }
        throw error
    } catch (error: ApiException) {
        // The handler throws ApiException for a cast request answered with 202. When that error's
        // code is cast_preparation_pending, no cleanup is scheduled.
        if (error.status != 202 || error.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)
                ?.let { trace ->
                    scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
        }
        throw error
    } catch (error: Exception) {
        // Covers other exceptions, for example a decode failure that the handler rethrows on
        // non-authentication routes.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw error
    }
}
