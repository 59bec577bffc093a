/*
 * Runs one HTTP call that is expected to return a playlist collection, and turns its outcome into
 * either a decoded RemotePlaylistCollection or a specific exception while recording diagnostics.
 * The body is read once into bytes. An ErrorResponse is decoded when the call fails, or when a
 * request tagged with CastRequestTrace gets a 202. Authentication and casting events are recorded
 * before the code either throws or decodes the playlist JSON. State shared through
 * AuthenticatedServerApi includes the one-shot firstProtectedRequestPending flag, the session that
 * is cleared on a 401 or on an unreadable authentication response, and the activity lease. The
 * catch chain sorts failures by type, and for tagged cast requests every branch schedules an
 * undelivered-cast cleanup except an ApiException with status 202 and code
 * cast_preparation_pending.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

/**
 * A null responseTimeoutMillis uses api.client unchanged. When authenticationRoute is true, the
 * whole call gets api.authenticationTimeoutMillis, authentication diagnostics are recorded, and a
 * 401 does not clear the session.
 */
private suspend fun CoroutineScope.executeJsonPlaylists(
    authenticationRoute: Boolean,
    request: Request,
    api: AuthenticatedServerApi,
    responseTimeoutMillis: Long?,
): RemotePlaylistCollection {
    // elapsedRealtime is monotonic, so every elapsedRequestMs below is measured from this point
    // and is unaffected by wall-clock changes.
    val started = SystemClock.elapsedRealtime()
    // Because of short-circuiting, the compareAndSet runs only for non-authentication requests
    // that carry an Authorization header. At most one such request claims the flag, even under
    // concurrency.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // A per-call client is derived from api.client only when a response timeout is given.
    val requestClient = responseTimeoutMillis
        ?.let { responseBoundClient(api.client, it) }
        ?: api.client
    val call = requestClient.newCall(request)
    if (authenticationRoute) {
        // Sets a timeout that covers the whole call, for this call only.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside the callback once a response exists, so the IOException diagnostics can tell a
    // failure before any response from a failure while the body was being read.
    var responseReceived = false
    try {
        return call.awaitCancellable(ResponseCancelledCleanup(request, api)) { response ->
            responseReceived = true
            // These same capped bytes feed error decoding, the bodyLength diagnostics and playlist
            // decoding, so the body stream is never read twice.
            val receivedBytes = response.body?.byteStream().readBounded(262144)
            // A 202 on a cast request is still handled through the error response path.
            val castPreparationPending = response.code == HttpURLConnection.HTTP_ACCEPTED &&
                request.tag(CastRequestTrace::class.java) != null
            // If the error body is not valid ErrorResponse JSON (for example an HTML 500 page), a
            // default ErrorResponse() is used, so later code always has an error object on this
            // path.
            val error = if (!response.isSuccessful || castPreparationPending) {
                runCatching {
                    responseJson.decodeFromString(
                        ErrorResponse.serializer(),
                        receivedBytes.decodeToString(),
                    )
                }.getOrElse { ErrorResponse() }
            } else {
                null
            }
            // Recorded for every authentication response, successful or not, before any exception
            // is thrown below.
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to receivedBytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            // Fires at most once for each time firstProtectedRequestPending is set back to true.
            if (firstProtectedRequest) {
                api.diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
            }
            val requestCastTrace = request.tag<CastRequestTrace>()
            // A blank attempt id on the request trace falls back to the session's attempt id.
            val responseCastAttemptId = requestCastTrace?.castAttemptId?.takeIf { it.isNotBlank() }
                ?: api.diagnostics.castAttemptId
            // The evidence details come from response.request, which OkHttp may rebuild through
            // redirects or interceptors. Because they are on the left of +, any same-named key in
            // the map on the right wins.
            if (!authenticationRoute && responseCastAttemptId.isNotBlank()) {
                api.diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    response.request.tag<CastRequestEvidence>()?.details.orEmpty() + mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to (requestCastTrace?.clientRequestId ?: ""),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID")
                                ?: requestCastTrace?.serverRequestId.orEmpty()
                            ),
                    ),
                )
            }
            // This is the same condition that produced error, so requireNotNull cannot fail here.
            if (!response.isSuccessful || castPreparationPending) {
                val errorResponse = requireNotNull(error)
                // An expired session on a protected route records the failure code and clears the
                // session. It then throws AuthenticationExpiredException instead of an
                // ApiException.
                if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED && !authenticationRoute) {
                    api.lastAuthenticationFailure += mapOf("code" to errorResponse.code)
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                // Maps server codes to reason labels. For example, rate_limited becomes
                // RateLimited, and any code not listed becomes RequestRejected.
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (errorResponse.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "invalid_request" -> "InvalidRequest"
                                "authentication_timeout" -> "TimedOut"
                                "session_unavailable", "server_unavailable" -> "Unavailable"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to errorResponse.code,
                        ),
                    )
                }
                // A pending cast preparation (status 202) also leaves through here. The
                // ApiException catch below recognises it by status and code.
                throw ApiException(response.code, errorResponse.code, errorResponse.error)
            }

            // The lease is only touched after a successful authorized, non-authentication
            // response, and it uses the completion time.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }

            // On non-authentication routes a decoding failure is rethrown unchanged and reaches
            // the generic Exception catch. On the authentication route it is recorded with parse
            // details, the session is cleared, and it is wrapped.
            return@awaitCancellable try {
                responseJson.decodeFromString<RemotePlaylistCollection>(receivedBytes.decodeToString())
            } catch (error: Throwable) {
                if (!authenticationRoute) throw error
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(error, receivedBytes.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to receivedBytes.size,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
                // Clearing here ensures no session state survives an authentication response the
                // client could not read.
                api.clearSession()
                throw AuthenticationResponseParseException(error)
            }
        }
    } catch (error: CancellationException) {
        // Coroutine cancellation while awaiting the response. Tagged cast requests get a cleanup
        // and a diagnostic, and the cancellation is always rethrown.
        request.tag<CastRequestTrace>()?.let { trace ->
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
        val trace = request.tag<CastRequestTrace>()
        // A cancelled cast call that did not time out is reported as a cancellation.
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
            // The original IOException is kept as the cause, so callers see cancellation while
            // diagnostics can still reach the transport error.
            throw CancellationException("HTTP call cancelled").also { it.initCause(error) }
        }
        // All other transport failures on cast requests become a CastSessionTransportException. It
        // carries the trace progress flags and the timeout result that were also recorded.
        request.tag<CastRequestTrace>()?.let { trace ->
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
                    "responseReceived" to responseReceived,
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
        // On authentication routes, only a timeout gets its own exception type. Any other
        // IOException is recorded as TransportFailed and rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(error)
        }
        throw error
    } catch (error: ApiException) {
        // Cleanup is skipped only when status is 202 and code is cast_preparation_pending, because
        // that preparation is still in progress rather than failed.
        if (
            error.status != HttpURLConnection.HTTP_ACCEPTED ||
            error.code != "cast_preparation_pending"
        ) {
            request.tag<CastRequestTrace>()?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw error
    } catch (error: Exception) {
        // Catches anything else thrown while handling the response, such as a kotlinx
        // serialization failure, which is an IllegalArgumentException. Tagged cast requests get a
        // response_processing_failed cleanup before the rethrow.
        request.tag<CastRequestTrace>()?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw error
    }
}
