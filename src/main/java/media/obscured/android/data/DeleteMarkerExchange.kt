/*
 * Runs one HTTP call and turns its outcome into either a decoded map of booleans or a typed
 * exception, with cast-session cleanup and diagnostics on the failure paths. The call goes to
 * awaitCancellable with a cancel handler and DeleteMarkerResponseHandler. The response handler
 * decodes the body and throws ApiException for error responses, and this function sorts out
 * whatever escapes. A BooleanRef shared with the response handler records whether a response
 * arrived. Requests tagged with a CastRequestTrace get an undelivered-cast cleanup scheduled on
 * every failure path except a 202 with cast_preparation_pending.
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

private suspend fun CoroutineScope.deleteMarkerExchange(
    api: AuthenticatedServerApi,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): Map<String, Boolean> {
    val started = SystemClock.elapsedRealtime()
    // At most one request sees true here, because compareAndSet flips the shared flag from true to
    // false. Authentication-route requests and requests without an Authorization header never
    // touch the flag.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    val client = responseTimeoutMillis?.let { responseBoundClient(api.client, it) } ?: api.client
    val call = client.newCall(request)
    if (authenticationRoute) {
        // Authentication calls get a whole-call timeout, so a slow login ends as an IOException in
        // the transport catch below.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set to true by the response handler once a response arrives. The transport-failure
    // diagnostics read it to tell a failure before any response from one during body processing.
    val responseReceived = Ref.BooleanRef()
    // ApiException and CancellationException must come before the final Exception clause, or they
    // would get its generic processing-failure cleanup.
    return try {
        call.awaitCancellable(
            DeleteMarkerCancelHandler(request, api),
            DeleteMarkerResponseHandler(responseReceived, request, this, authenticationRoute, api, started, firstProtectedRequest),
        )
    } catch (cancelled: CancellationException) {
        // A cancelled coroutine still cleans up a cast request, then rethrows unchanged so
        // cancellation keeps propagating.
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
        }
        throw cancelled
    } catch (transport: IOException) {
        // An IOException from a call that was cancelled, and not timed out, is treated as
        // cancellation. It gets the same cleanup and event as above and leaves as a
        // CancellationException caused by the IOException. Because it is thrown from a catch
        // clause, the CancellationException clause does not run again.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            if (call.isCanceled() && !transport.isTimeoutFailure()) {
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
                throw CancellationException("HTTP call cancelled").apply { initCause(transport) }
            }
        }
        // Other transport failures on a cast request become CastSessionTransportException,
        // carrying how far the request got. This block always throws, so the authentication branch
        // below handles only untraced requests.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
            api.diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                transport,
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived.element,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    "timedOut" to transport.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                transport,
                requestHeadersSent = trace.requestHeadersSent.get(),
                responseHeadersReceived = trace.responseHeadersReceived.get(),
                timedOut = transport.isTimeoutFailure(),
                castAttemptId = trace.castAttemptId,
                clientRequestId = trace.clientRequestId,
                serverRequestId = trace.serverRequestId,
            )
        }
        // On the authentication route, a timeout becomes AuthenticationTimeoutException, and other
        // failures are recorded and rethrown as they are.
        if (authenticationRoute) {
            val timeout = transport.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timeout) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to transport::class.java.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            if (timeout) throw AuthenticationTimeoutException(transport)
        }
        throw transport
    } catch (expected: ApiException) {
        // The response handler throws status 202 for a pending cast request. With code
        // cast_preparation_pending the preparation is still under way, so no cleanup is scheduled.
        // A 202 with any other code still schedules cleanup.
        if (expected.status != HttpURLConnection.HTTP_ACCEPTED || expected.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
            }
        }
        throw expected
    } catch (exception: Exception) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
        }
        throw exception
    }
}
