/*
 * Runs one prepared HTTP request through the authenticated API client and turns the result into a
 * MediaMarker or a classified exception. The call goes to awaitCancellable with
 * ResponseCancelledCleanup and ResponseHandler. The handler parses the response, and the catch
 * blocks here sort the failures. Requests tagged with a CastRequestTrace get undelivered-cast
 * cleanup scheduled on each caught failure except a pending cast preparation. Sign-in requests get
 * their own timeout, diagnostics and exception mapping.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

private class ExecuteJsonCall(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    /**
     * scope is only forwarded to ResponseHandler. On success the decoded marker is returned, and
     * each caught error leaves as the same or a reclassified exception.
     */
    suspend operator fun invoke(scope: CoroutineScope): MediaMarker {
        // Monotonic start time, so every elapsedRequestMs is unaffected by wall-clock changes.
        val started = SystemClock.elapsedRealtime()
        // Because && short-circuits, only a non-sign-in request carrying an Authorization header
        // can consume the flag. compareAndSet lets exactly one such request see true: two
        // concurrent protected requests yield one true and one false.
        val firstProtectedRequest =
            !authenticationRoute &&
                request.header("Authorization") != null &&
                api.firstProtectedRequestPending.compareAndSet(true, false)
        // A null timeout keeps the shared client.
        val executionClient = responseTimeoutMillis?.let { responseBoundClient(api.client, it) } ?: api.client
        val call = executionClient.newCall(request)
        if (authenticationRoute) {
            // OkHttp's call timeout covers the whole sign-in call, and its expiry surfaces as an
            // IOException handled below.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // Shared with ResponseHandler, which sets it when the response arrives, so transport
        // failures can report whether a response had come in.
        val responseReceived = Ref.BooleanRef()
        try {
            return call.awaitCancellable(
                ResponseCancelledCleanup(request, api),
                ResponseHandler(responseReceived, request, scope, authenticationRoute, api, started, firstProtectedRequest),
            )
        } catch (error: CancellationException) {
            // Coroutine cancellation still schedules cleanup for a cast request and records how
            // far the exchange got. The same exception is then rethrown so cancellation keeps
            // propagating.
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            throw error
        } catch (error: IOException) {
            val cast = request.tag(CastRequestTrace::class.java)
            // A cancelled call whose failure is not a timeout is turned into a
            // CancellationException for cast requests, with the IOException as its cause. Without
            // a trace this branch does nothing, and the error continues to the checks below.
            if (call.isCanceled() && error.isTimeoutFailure().not()) {
                cast?.let { trace ->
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
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        ),
                    )
                    throw CancellationException("HTTP call cancelled").also { it.initCause(error) }
                }
            }
            // Other transport failures on cast requests, timeouts included, schedule cleanup with
            // a transport-failure reason.
            if (cast != null) {
                api.scheduleUndeliveredCastCleanup(
                    cast,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                api.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    error,
                    mapOf(
                        "castAttemptId" to cast.castAttemptId,
                        "clientRequestId" to cast.clientRequestId,
                        "serverRequestId" to cast.serverRequestId,
                        "requestHeadersSent" to cast.requestHeadersSent.get(),
                        "responseHeadersReceived" to cast.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived.element,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        "timedOut" to error.isTimeoutFailure(),
                    ),
                )
                // An exception thrown inside a catch clause is not caught by the sibling clauses,
                // so cleanup is not scheduled a second time by the Exception clause.
                throw CastSessionTransportException(
                    cause = error,
                    requestHeadersSent = cast.requestHeadersSent.get(),
                    responseHeadersReceived = cast.responseHeadersReceived.get(),
                    timedOut = error.isTimeoutFailure(),
                    castAttemptId = cast.castAttemptId,
                    clientRequestId = cast.clientRequestId,
                    serverRequestId = cast.serverRequestId,
                )
            }
            // Sign-in failures are recorded as TimedOut or TransportFailed. Only timeouts become
            // AuthenticationTimeoutException, and other errors reach the plain rethrow.
            if (authenticationRoute) {
                val timedOut = error.isTimeoutFailure()
                api.diagnostics.record(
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
            // Only a 202 with code cast_preparation_pending skips cleanup, because ResponseHandler
            // raises that for casts still being prepared. A 202 with any other code, or a 409 with
            // that code, still schedules cleanup.
            if (error.status != 202 || error.code != "cast_preparation_pending") {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
            }
            throw error
        } catch (error: Exception) {
            // Remaining exceptions, such as a rethrown MediaMarker decode failure, schedule
            // cleanup with a processing-failure reason.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
            throw error
        }
    }
}
