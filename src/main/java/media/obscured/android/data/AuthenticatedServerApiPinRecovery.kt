/*
 * Sends one OkHttp request for AuthenticatedServerApi, waits for it through a cancellable await,
 * and hands the response to a PinRecoveryResponseReader. Failures are sorted by exception type.
 * Requests tagged with a CastRequestTrace get undelivered-Cast cleanup scheduled with a reason
 * string, and their cancellations and transport failures are also written to diagnostics.
 * Authentication-route transport failures are recorded under "Authentication". Coroutine
 * cancellation is rethrown as is. For Cast-tagged requests, a cancelled OkHttp call that did not
 * time out surfaces as a CancellationException rather than an IOException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * Returns whatever the reader produces. Every catch branch ends by throwing, so there is no
 * fallback response.
 */
internal suspend fun AuthenticatedServerApi.executePinRecovery(
    scope: CoroutineScope,
    request: Request,
    authenticationRoute: Boolean,
    responseTimeoutMillis: Long?,
): PinRecoveryResponse {
    val requestStartElapsedMillis = SystemClock.elapsedRealtime()
    // The order of these checks matters. compareAndSet runs only for non-authentication requests
    // that carry an Authorization header, so the first such request after the flag is true gets
    // true, later ones get false, and other requests never consume the flag.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
    // A non-null responseTimeoutMillis uses the client from responseBoundClient for this call
    // only. Null keeps the shared client.
    val requestClient = responseTimeoutMillis?.let { responseBoundClient(client, it) } ?: client
    val call = requestClient.newCall(request)
    // Authentication routes get a whole-call OkHttp timeout of authenticationTimeoutMillis on top
    // of the client's own timeouts.
    if (authenticationRoute) {
        call.timeout().timeout(
            authenticationTimeoutMillis,
            TimeUnit.MILLISECONDS,
        )
    }
    // Shared with the reader as responseReceived. The failure records read it to show whether a
    // response had begun before the error.
    val responseStarted = Ref.BooleanRef()
    return try {
        call.awaitCancellable(
            CastRequestCancelCallback(request, this),
            PinRecoveryResponseReader(
                responseReceived = responseStarted,
                request = request,
                scope = scope,
                authenticationRoute = authenticationRoute,
                api = this,
                started = requestStartElapsedMillis,
                firstProtectedRequest = firstProtectedRequest,
            ),
        )
    } catch (error: CancellationException) {
        // A cancelled Cast request schedules cleanup and is recorded before rethrowing.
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
                    "elapsedRequestMs" to (
                        SystemClock.elapsedRealtime() -
                            requestStartElapsedMillis
                        ),
                ),
            )
        }
        throw error
    } catch (error: IOException) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            if (call.isCanceled() && !error.isTimeoutFailure()) {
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
                        "elapsedRequestMs" to (
                            SystemClock.elapsedRealtime() -
                                requestStartElapsedMillis
                            ),
                    ),
                )
                // CancellationException has no constructor that takes a cause, so initCause
                // attaches the original IOException.
                throw CancellationException("HTTP call cancelled").also {
                    it.initCause(error)
                }
            }
        }
        // For Cast-tagged requests this block always throws, so the authentication handling below
        // runs only for requests without a CastRequestTrace.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                    "responseReceived" to responseStarted.element,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStartElapsedMillis),
                    "timedOut" to error.isTimeoutFailure(),
                ),
            )
            // The exception carries the same trace ids and header-progress flags as the diagnostic
            // record, e.g. requestHeadersSent true with responseHeadersReceived false.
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
        // On authentication routes, non-timeout transport failures are recorded as
        // "TransportFailed" and rethrown unchanged. Only timeouts become
        // AuthenticationTimeoutException.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseStarted.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to (
                        SystemClock.elapsedRealtime() -
                            requestStartElapsedMillis
                        ),
                ),
            )
            if (timedOut) {
                throw AuthenticationTimeoutException(cause = error)
            }
        }
        throw error
    } catch (error: ApiException) {
        // HTTP 202 with code "cast_preparation_pending" is the one ApiException that skips
        // cleanup. Any other status or code, such as 202 with a different code, schedules
        // "response_processing_failed".
        if (error.status != HttpURLConnection.HTTP_ACCEPTED ||
            error.code != "cast_preparation_pending"
        ) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw error
    } catch (error: Exception) {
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
