/*
 * Runs one HTTP call for a skip-scene request and turns its response into a MediaSkipScene through
 * AddSkipSceneResponseReader. It first picks the client: the shared client, or one bound to a
 * response timeout. It also gives authentication calls an overall timeout, and then awaits the
 * call. The failure paths keep cast bookkeeping consistent. Cancellations schedule
 * "response_cancelled" cleanup, transport failures on traced requests become
 * CastSessionTransportException, and authentication timeouts become
 * AuthenticationTimeoutException. Processing failures schedule "response_processing_failed"
 * cleanup. The one shared state is api.firstProtectedRequestPending, which only one protected
 * request can claim.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

class AddSkipSceneJsonRequest(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    suspend operator fun invoke(scope: CoroutineScope): MediaSkipScene {
        val startedAtMillis = SystemClock.elapsedRealtime()
        // The && chain short-circuits, so the pending flag is consumed only by a
        // non-authentication request that carries Authorization. The compareAndSet lets exactly
        // one such request see true.
        val isFirstProtectedAttempt = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // A null timeout leaves api.client in use unchanged.
        val callClient = responseTimeoutMillis
            ?.let { timeoutMillis -> responseBoundClient(api.client, timeoutMillis) }
            ?: api.client

        val call = callClient.newCall(request)
        if (authenticationRoute) {
            // Authentication calls get their own overall call timeout.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Set when the reader is built, so diagnostics can tell a failure while processing a
        // received response from one before any response arrived.
        var responseReceived = false

        try {
            return call.awaitCancellable(
                {
                    // This first lambda schedules the same "response_cancelled" cleanup as the
                    // CancellationException branch below, for requests tagged with a
                    // CastRequestTrace.
                    request.tag(CastRequestTrace::class.java)?.let { trace ->
                        api.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_cancelled",
                        )
                    }
                },
            ) { response ->
                AddSkipSceneResponseReader(
                    responseReceived = Ref.BooleanRef().also { responseReceived = true },
                    request = request,
                    scope = scope,
                    authenticationRoute = authenticationRoute,
                    api = api,
                    started = startedAtMillis,
                    firstProtectedRequest = isFirstProtectedAttempt,
                ).invoke(response)
            }
        } catch (error: CancellationException) {
            // Cleanup and a diagnostic are recorded only for traced requests. The cancellation is
            // always rethrown so coroutine cancellation still propagates.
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMillis,
                    ),
                )
            }
            throw error
        } catch (error: IOException) {
            val trace = request.tag(CastRequestTrace::class.java)
            // A call timeout also leaves the call canceled, so the timeout check keeps timeouts on
            // the transport-failure path. Only an explicit cancel of a traced call is turned into
            // a CancellationException, with the IOException kept as its cause.
            if (call.isCanceled() && !error.isTimeoutFailure() && trace != null) {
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMillis,
                    ),
                )
                throw CancellationException("HTTP call cancelled").apply {
                    initCause(error)
                }
            }
            // Every other transport failure on a traced request ends here as a
            // CastSessionTransportException. So the authentication branch below only sees requests
            // without a trace.
            trace?.let { failedTrace ->
                api.scheduleUndeliveredCastCleanup(
                    failedTrace,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                api.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    error,
                    mapOf(
                        "castAttemptId" to failedTrace.castAttemptId,
                        "clientRequestId" to failedTrace.clientRequestId,
                        "serverRequestId" to failedTrace.serverRequestId,
                        "requestHeadersSent" to failedTrace.requestHeadersSent.get(),
                        "responseHeadersReceived" to failedTrace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMillis,
                        "timedOut" to error.isTimeoutFailure(),
                    ),
                )
                throw CastSessionTransportException(
                    cause = error,
                    requestHeadersSent = failedTrace.requestHeadersSent.get(),
                    responseHeadersReceived = failedTrace.responseHeadersReceived.get(),
                    timedOut = error.isTimeoutFailure(),
                    castAttemptId = failedTrace.castAttemptId,
                    clientRequestId = failedTrace.clientRequestId,
                    serverRequestId = failedTrace.serverRequestId,
                )
            }
            // On authentication routes a timeout becomes AuthenticationTimeoutException. Any other
            // IOException is recorded as TransportFailed and rethrown unchanged.
            if (authenticationRoute) {
                val timedOut = error.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to error::class.java.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAtMillis,
                    ),
                )
                if (timedOut) {
                    throw AuthenticationTimeoutException(error)
                }
            }
            throw error
        } catch (error: ApiException) {
            // A 202 with code cast_preparation_pending is rethrown without scheduling any cleanup.
            // Every other ApiException schedules "response_processing_failed" cleanup first.
            if (error.status == 202 && error.code == "cast_preparation_pending") {
                throw error
            }
            request.tag(CastRequestTrace::class.java)?.let { failedTrace ->
                api.scheduleUndeliveredCastCleanup(
                    failedTrace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw error
        } catch (error: Exception) {
            // Reached by exceptions not caught above. Traced requests get the same
            // "response_processing_failed" cleanup before the rethrow.
            request.tag(CastRequestTrace::class.java)?.let { failedTrace ->
                api.scheduleUndeliveredCastCleanup(
                    failedTrace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw error
        }
    }
}
