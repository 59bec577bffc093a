/*
 * Runs one HTTP request through OkHttp as a suspend function that yields a map of string keys to
 * booleans. awaitCancellable receives SendSecureCastResponse to handle the response and
 * SendSecureCastOnCancel for cancellation. Before the call it picks a client with an optional
 * response bound, applies the authentication timeout on authentication routes, and flips a shared
 * first-protected-request flag. If the call fails, requests tagged with a CastRequestTrace have
 * undelivered-cast cleanup scheduled and a diagnostics record written. The failure is then
 * rethrown as is, or wrapped as a cancellation, transport or authentication timeout exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class SendSecureCastCall(
	private val authenticationRoute: Boolean,
	private val request: Request,
	private val api: AuthenticatedServerApi,
	private val responseTimeoutMillis: Long?,
) : suspend (CoroutineScope) -> Map<String, Boolean> {
	override suspend fun invoke(scope: CoroutineScope): Map<String, Boolean> {
		val started = SystemClock.elapsedRealtime()
		// compareAndSet(true, false) on the shared flag means only one authorized,
		// non-authentication request among concurrent calls sees true. Authentication routes and
		// later requests get false.
		val firstProtectedRequest = !authenticationRoute && request.header("Authorization") != null &&
			api.firstProtectedRequestPending.compareAndSet(true, false)
		// Falls back to the shared api.client when responseTimeoutMillis is null or when
		// responseBoundClient returns null for it.
		val client = responseTimeoutMillis?.let { responseBoundClient(api.client, it) ?: api.client } ?: api.client
		val call = client.newCall(request)
		if (authenticationRoute) {
			// This call-level timeout bounds the whole call, on top of whatever timeouts the
			// chosen client carries.
			call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
		}
		// Shared with SendSecureCastResponse, which sets it true on entry. Failure diagnostics can
		// then tell a failure after the response arrived from one before it.
		val responseReceived = Ref.BooleanRef()
		return runCatching {
			call.awaitCancellable(SendSecureCastOnCancel(request, api), SendSecureCastResponse(responseReceived, request, scope, authenticationRoute, api, started, firstProtectedRequest))
		}.getOrElse { error ->
			when (error) {
				is CancellationException -> {
					// Coroutine cancellation schedules cleanup and a record only for traced cast
					// requests. The cancellation is rethrown unchanged in every case, so the
					// caller's coroutine still sees it.
					val trace = request.tag(CastRequestTrace::class.java)
					if (trace != null) {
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
				}
				is IOException -> {
					val trace = request.tag(CastRequestTrace::class.java)
					// An IOException on a call that was cancelled, and not from a timeout, counts
					// as cancellation for traced requests. It is rethrown as a
					// CancellationException with the IOException as its cause.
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
								"elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
							),
						)
						throw CancellationException("HTTP call cancelled").initCause(error)
					}
					// Any other I/O failure on a traced request becomes a
					// CastSessionTransportException. It records whether request headers were sent,
					// whether response headers arrived, and whether the failure was a timeout.
					if (trace != null) {
						val timedOut = error.isTimeoutFailure()
						api.scheduleUndeliveredCastCleanup(
							trace,
							request.header("Authorization").orEmpty(),
							"response_body_transport_failed",
						)
						api.diagnostics.recordException(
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
								"timedOut" to timedOut,
							),
						)
						throw CastSessionTransportException(
							cause = error,
							requestHeadersSent = trace.requestHeadersSent.get(),
							responseHeadersReceived = trace.responseHeadersReceived.get(),
							timedOut = timedOut,
							castAttemptId = trace.castAttemptId,
							clientRequestId = trace.clientRequestId,
							serverRequestId = trace.serverRequestId,
						)
					}
					// Reached only for untraced requests. On authentication routes a timeout
					// becomes AuthenticationTimeoutException, while other transport failures are
					// recorded and then rethrown unchanged below.
					if (authenticationRoute) {
						val timedOut = error.isTimeoutFailure()
						api.diagnostics.record(
							"Authentication",
							if (timedOut) "TimedOut" else "TransportFailed",
							mapOf(
								"responseReceived" to responseReceived.element,
								"errorCategory" to error::class.java.simpleName,
								"elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
							),
						)
						if (timedOut) {
							throw AuthenticationTimeoutException(error)
						}
					}
					throw error
				}
				is ApiException -> {
					// SendSecureCastResponse throws a 202 with code cast_preparation_pending for a
					// traced cast request that is not yet ready, so that case skips cleanup. Every
					// other ApiException on a traced request schedules it.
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
				}
				is Exception -> {
					// Other exceptions, such as a success-body parse failure rethrown by
					// SendSecureCastResponse, schedule cleanup for traced requests. Throwables
					// that are not Exceptions fall to the else branch with no cleanup.
					request.tag(CastRequestTrace::class.java)?.let { trace ->
						api.scheduleUndeliveredCastCleanup(
							trace,
							request.header("Authorization").orEmpty(),
							"response_processing_failed",
						)
					}
					throw error
				}
				else -> throw error
			}
		}
	}

}
