/*
 * Runs one request on the IO dispatcher and returns the page built by CatalogueResponseHandler,
 * turning failures into categorised outcomes. The call is awaited with a cancel cleanup and a
 * handler that shares the responseReceived flag and start time with the catch blocks below. When a
 * cast trace is present, each catch schedules undelivered-cast cleanup, except for a pending cast
 * preparation, before rethrowing or translating the error. Cast failures and authentication
 * failures are also recorded in diagnostics.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.Request

internal suspend fun AuthenticatedServerApi.fetchCatalogue(
    request: Request,
    authenticationRoute: Boolean,
    responseTimeoutMillis: Long?,
): CataloguePage = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        // Evaluated left to right, so only a non-authentication request carrying Authorization can
        // consume the shared flag, and only the request that wins the swap sees true.
        val firstProtectedRequest = !authenticationRoute &&
            request.header("Authorization") != null &&
            firstProtectedRequestPending.compareAndSet(true, false)
        val client = responseTimeoutMillis?.let { responseBoundClient(this@fetchCatalogue.client, it) } ?: this@fetchCatalogue.client
        val call = client.newCall(request)
        if (authenticationRoute) {
            // Authentication requests get a whole-call timeout on this call only, and the client
            // is left untouched.
            call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
        }

        // The handler sets this box when a response arrives, so failure diagnostics can tell a
        // failure before any response from one while reading or parsing it.
        val responseReceived = Ref.BooleanRef()
        try {
            call.awaitCancellable(
                CatalogueCancelCleanup(request, this@fetchCatalogue),
                CatalogueResponseHandler(
                    responseReceived,
                    request,
                    this,
                    authenticationRoute,
                    this@fetchCatalogue,
                    started,
                    firstProtectedRequest,
                ),
            )
        } catch (error: CancellationException) {
            // On coroutine cancellation the cast is cleaned up and the request's progress is
            // recorded, then the exception is rethrown so cancellation keeps propagating.
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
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
            throw error
        } catch (error: IOException) {
            val trace = request.tag(CastRequestTrace::class.java)
            // For a traced cast request, an IOException on a cancelled call counts as
            // cancellation, while timeouts fall through to the transport-failure path.
            if (call.isCanceled() && !error.isTimeoutFailure() && trace != null) {
                scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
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
                // The IOException is kept as the cause, and an exception thrown inside a catch
                // block skips the later clauses, so no second cleanup runs.
                throw CancellationException("HTTP call cancelled").apply { initCause(error) }
            }
            // Any other transport failure on a cast request is cleaned up with a transport-failure
            // reason before the typed exception below.
            trace?.let {
                scheduleUndeliveredCastCleanup(
                    it,
                    request.header("Authorization").orEmpty(),
                    "response_body_transport_failed",
                )
            }
            if (trace != null) {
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
                // Carries how far the exchange got, for example headers sent, none received and
                // timedOut true, so callers can tell a timeout from a dropped connection.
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
            // Reached only without a cast trace: authentication timeouts become
            // AuthenticationTimeoutException, and other transport failures are rethrown unchanged
            // after being recorded.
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
            val trace = request.tag(CastRequestTrace::class.java)
            // A cast preparation that is still pending is not cleaned up.
            if (error.status != 202 || error.code != "cast_preparation_pending") {
                // Any other API error, such as a 404 or a 202 with a different code, cleans up the
                // traced cast.
                trace?.let { scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_processing_failed") }
            }
            throw error
        } catch (error: Exception) {
            // This clause comes last so the narrower ones match first, and anything else, such as
            // a page parse failure rethrown by the handler, still cleans up a traced cast.
            request.tag(CastRequestTrace::class.java)?.let { scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_processing_failed") }
            throw error
        }
    }
