/*
 * Runs one HTTP request for a catalogue page and, on every failure path, decides whether a traced
 * cast session needs undelivered cleanup before the error is rethrown. load starts an elapsed-time
 * clock, picks the client, sets any authentication timeout, and hands a received response to
 * CataloguePageResponseHandler. The catch blocks sort failures into coroutine cancellation, IO
 * failure, ApiException and any other Exception. Each block that finds a CastRequestTrace tag on
 * the request schedules cleanup with a reason string, except for a 202 cast_preparation_pending
 * ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request

/** Loads catalogue pages and applies cast undelivered-session cleanup on failure. */
internal class CataloguePageLoader(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    @Suppress("ThrowsCount")
    suspend fun CoroutineScope.load(): CataloguePage {
        val requestStartedAt = SystemClock.elapsedRealtime()
        // Only a non-authentication request with an Authorization header can claim the shared
        // flag. compareAndSet turns it from true to false once, so at most one concurrent load
        // sees true. Because of the && order, the flag is left untouched when the route or header
        // check fails.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // A non-null response timeout gets a client from responseBoundClient; null keeps the
        // shared api.client.
        val httpClient = responseTimeoutMillis
            ?.let { responseBoundClient(api.client, it) }
            ?: api.client
        val call = httpClient.newCall(request)
        if (authenticationRoute) {
            // Authentication requests get a whole-call timeout from
            // api.authenticationTimeoutMillis; other routes keep the client's own settings.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set inside the response callback, so the failure diagnostics can tell a failure before
        // any response from one raised while handling it.
        var responseReceived = false
        return try {
            call.awaitCancellable(
                {
                    // The first lambda is the cancellation callback given to awaitCancellable;
                    // like the catch blocks, it acts only when the request carries a trace.
                    request.tag(CastRequestTrace::class.java)?.let { trace ->
                        api.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_cancelled",
                        )
                    }
                },
                { response ->
                    responseReceived = true
                    // A new BooleanRef is created for each response; requestStartedAt and
                    // firstProtectedRequest carry the timing and the first-request flag into the
                    // handler.
                    CataloguePageResponseHandler(Ref.BooleanRef(), request, this, authenticationRoute, api, requestStartedAt, firstProtectedRequest)(response)
                },
            )
        } catch (cancelled: CancellationException) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStartedAt),
                    ),
                )
            }
            // Rethrown unchanged so that coroutine cancellation keeps propagating.
            throw cancelled
        } catch (failure: IOException) {
            // A cancelled call that did not time out arrives here as an IOException. With a trace
            // it is reported as cancellation; without one it falls through to the plain transport
            // handling below.
            if (call.isCanceled() && !failure.isTimeoutFailure()) {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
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
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStartedAt),
                        ),
                    )
                    // The IOException is rethrown as a CancellationException with the IOException
                    // as its cause, so callers handle it as cancellation rather than as a
                    // transport failure.
                    throw CancellationException("HTTP call cancelled").apply { initCause(failure) }
                }
            }
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                api.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    failure,
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStartedAt),
                        "timedOut" to failure.isTimeoutFailure(),
                    ),
                )
                // A traced request always leaves here, so it never reaches the authentication
                // branch. The trace's flags and ids are copied into the exception for the caller.
                throw CastSessionTransportException(
                    cause = failure,
                    requestHeadersSent = trace.requestHeadersSent.get(),
                    responseHeadersReceived = trace.responseHeadersReceived.get(),
                    timedOut = failure.isTimeoutFailure(),
                    castAttemptId = trace.castAttemptId,
                    clientRequestId = trace.clientRequestId,
                    serverRequestId = trace.serverRequestId,
                )
            }
            // Only untraced requests get here: they are logged under Authentication with the
            // exception's class name as the error category.
            if (authenticationRoute) {
                val timedOut = failure.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to failure::class.java.simpleName,
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStartedAt),
                    ),
                )
                if (timedOut) {
                    // Only timeouts on the authentication route are wrapped; any other transport
                    // failure is rethrown unchanged.
                    throw AuthenticationTimeoutException(failure)
                }
            }
            throw failure
        } catch (failure: ApiException) {
            // Cleanup is skipped only when both status 202 and code cast_preparation_pending
            // match. For example, a 202 with another code, or a 500 with that code, still
            // schedules response_processing_failed.
            if (failure.status != 202 ||
                failure.code != "cast_preparation_pending"
            ) {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
            }
            throw failure
        } catch (failure: Exception) {
            // This catches any other failure, such as unexpected content or a throw from
            // the response handler, so the cast session is still released.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw failure
        }
    }
}
