/*
 * Runs one HTTP request whose body becomes SecureCastReceivers, and sorts each failure into
 * cancellation, transport failure, authentication timeout or processing failure. execute picks the
 * client, sets the authentication timeout on auth routes and hands the response to
 * SecureCastReceiversResponse. On most failure paths a CastRequestTrace tag on the request leads
 * to a scheduled cleanup of the undelivered cast, with a reason that fits the failure.
 * Cancellations and transport errors are also recorded as diagnostics before the exception is
 * rethrown. The api object's firstProtectedRequestPending flag is shared across requests and is
 * claimed by at most one of them.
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
 * authenticationRoute picks the authentication timeout and error handling, while traced requests
 * take the cast cleanup paths; a null responseTimeoutMillis keeps the api's shared client.
 */
private class SecureCastReceiversFetch(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    suspend fun execute(scope: CoroutineScope): SecureCastReceivers {
        // elapsedRealtime is monotonic, so every elapsedRequestMs value below ignores wall-clock
        // changes.
        val requestStartedAtElapsedMs = SystemClock.elapsedRealtime()
        // Because && short-circuits, the compareAndSet only runs for non-authentication requests
        // that carry an Authorization header. It flips the flag from true to false atomically, so
        // only one such request ever sees firstProtectedRequest as true.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
        // With a null timeout the shared api.client is used unchanged.
        val client = responseTimeoutMillis?.let { timeout -> responseBoundClient(api.client, timeout) } ?: api.client
        val call = client.newCall(request)
        if (authenticationRoute) {
            // Only authentication calls get this whole-call timeout; other calls rely on the
            // client's own limits.
            call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // This is set in the response callback, so the transport diagnostics can tell a failure
        // before the response from one while reading it.
        var responseReceived = false
        return try {
            call.awaitCancellable(
                {
                    // This is the cleanup callback given to awaitCancellable. It uses the same
                    // reason as the cancellation catch below.
                    request.tag(CastRequestTrace::class.java)?.let { trace ->
                        api.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_cancelled",
                        )
                    }
                },
            ) { response ->
                responseReceived = true
                SecureCastReceiversResponse(
                    responseReceived = Ref.BooleanRef(),
                    authenticationRoute = authenticationRoute,
                    request = request,
                    scope = scope,
                    api = api,
                    started = requestStartedAtElapsedMs,
                    firstProtectedRequest = firstProtectedRequest,
                ).invoke(response)
            }
        } catch (failure: CancellationException) {
            // Coroutine cancellation arrives as this exception type. It is logged and rethrown
            // unchanged so the cancellation still reaches the caller.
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAtElapsedMs,
                    ),
                )
            }
            throw failure
        } catch (failure: IOException) {
            val trace = request.tag(CastRequestTrace::class.java)
            // OkHttp reports a cancelled call as an IOException. A cancelled call that did not
            // time out is treated as a cancellation, while a timeout falls through to the
            // transport-failure path.
            if (call.isCanceled() && !failure.isTimeoutFailure() && trace != null) {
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
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAtElapsedMs,
                    ),
                )
                // initCause keeps the original IOException on the cancellation.
                throw CancellationException("HTTP call cancelled").apply { initCause(failure) }
            }
            // A traced request always ends here in CastSessionTransportException, so the
            // authentication branch below only sees untraced requests.
            trace?.let {
                api.scheduleUndeliveredCastCleanup(
                    it,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
                api.diagnostics.recordException(
                    "CastingSession",
                    "CastPreparationTransportFailed",
                    failure,
                    mapOf(
                        "castAttemptId" to it.castAttemptId,
                        "clientRequestId" to it.clientRequestId,
                        "serverRequestId" to it.serverRequestId,
                        "requestHeadersSent" to it.requestHeadersSent.get(),
                        "responseHeadersReceived" to it.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAtElapsedMs,
                        "timedOut" to failure.isTimeoutFailure(),
                    ),
                )
                throw CastSessionTransportException(
                    cause = failure,
                    requestHeadersSent = it.requestHeadersSent.get(),
                    responseHeadersReceived = it.responseHeadersReceived.get(),
                    timedOut = failure.isTimeoutFailure(),
                    castAttemptId = it.castAttemptId,
                    clientRequestId = it.clientRequestId,
                    serverRequestId = it.serverRequestId,
                )
            }
            // On authentication routes only a timeout is turned into
            // AuthenticationTimeoutException; other transport failures are recorded and rethrown
            // as they are.
            if (authenticationRoute) {
                val timedOut = failure.isTimeoutFailure()
                api.diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to failure.javaClass.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedAtElapsedMs,
                    ),
                )
                if (timedOut) {
                    throw AuthenticationTimeoutException(failure)
                }
            }
            throw failure
        } catch (failure: ApiException) {
            // A pending cast preparation is not a failed response, so nothing is cleaned up.
            if (failure.status != 202 || failure.code != "cast_preparation_pending") {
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
            // Any other failure still triggers the cast cleanup before it is rethrown.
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
