/*
 * Runs one OkHttp call as a suspending operation, choosing the client and timeouts first, then
 * sorting each failure into cleanup, diagnostics and a rethrown exception. When the request
 * carries a CastRequestTrace tag, cancellations and failures schedule undelivered cast cleanup
 * with a reason string and record CastingSession events. Traced transport failures become
 * CastSessionTransportException, and untraced authentication timeouts become
 * AuthenticationTimeoutException. The api's firstProtectedRequestPending flag is shared across
 * calls and consumed here.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal suspend fun CoroutineScope.executeDeletePlaybackSession(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
    responseTimeoutMillis: Long?,
): Any? {
    // Monotonic start time; every diagnostic below reports elapsedRequestMs as the current value
    // minus this one.
    val startedAt = SystemClock.elapsedRealtime()
    // A request counts as protected only when it is off the authentication route and has an
    // Authorization header.
    val protectedRequest = !authenticationRoute && request.header("Authorization") != null
    // compareAndSet flips the shared flag once, so among concurrent protected requests only the
    // first to reach this line gets true, and every later one gets false.
    val isFirstProtectedRequest = protectedRequest &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // When a response timeout is given, the client from responseBoundClient is used, falling back
    // to api.client if that returns null.
    val selectedClient = if (responseTimeoutMillis != null) {
        responseBoundClient(api.client, responseTimeoutMillis) ?: api.client
    } else {
        api.client
    }
    val call = selectedClient.newCall(request)
    // Authentication calls get a whole-call timeout, set on this call only, after it is created
    // and before it is awaited.
    if (authenticationRoute) {
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set by the response action once a response has arrived.
    val responseReceived = Ref.BooleanRef()
    try {
        // Returns whatever awaitCancellable yields; anything it throws goes to the catch clauses
        // below, which are tried in order, so the first matching type wins.
        return call.awaitCancellable(DeletePlaybackSessionCancelAction(request, api), DeletePlaybackSessionResponseAction(responseReceived, request, authenticationRoute, api, startedAt, isFirstProtectedRequest, this))
    } catch (exception: CancellationException) {
        // This clause comes before the generic Exception clause because CancellationException
        // extends IllegalStateException. Only traced requests get cleanup and a cancel record, and
        // the exception is always rethrown.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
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
        throw exception
    } catch (exception: IOException) {
        // An IOException on a cancelled call that is not a timeout counts as cancellation, but
        // only for traced requests; untraced ones fall through to the handling below.
        if (call.isCanceled() && !exception.isTimeoutFailure()) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                // The IOException is kept as the cause, and throwing here leaves the let block,
                // skipping the transport-failure path.
                throw CancellationException("HTTP call cancelled").also { it.initCause(exception) }
            }
        }
        // Every remaining traced IOException, whether or not it timed out, ends as
        // CastSessionTransportException, so the authentication branch below runs only when no
        // trace is present.
        val trace = request.tag(CastRequestTrace::class.java)
        if (trace != null) {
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
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                    "timedOut" to exception.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = exception,
                requestHeadersSent = trace.requestHeadersSent.get(),
                responseHeadersReceived = trace.responseHeadersReceived.get(),
                timedOut = exception.isTimeoutFailure(),
                castAttemptId = trace.castAttemptId,
                clientRequestId = trace.clientRequestId,
                serverRequestId = trace.serverRequestId,
            )
        }
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
                ),
            )
            // Only timeouts are converted; other authentication transport failures are recorded
            // and then rethrown unchanged.
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    } catch (exception: ApiException) {
        // A status of 202 with code cast_preparation_pending skips cleanup, and any other
        // combination schedules it for traced requests. For example, a 202 with a different code
        // still triggers cleanup.
        if (exception.status != 202 || exception.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw exception
    } catch (exception: Exception) {
        // Any other exception schedules processing-failed cleanup for traced requests and is
        // rethrown unchanged.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw exception
    }
}
