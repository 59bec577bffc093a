/*
 * Runs one prepared OkHttp request against the authenticated server API and turns the answer into
 * a PlaybackCreated value or a typed exception. The single invoke method picks a client and
 * timeout, waits on the call cancellably, reads a size-bounded body and records diagnostics for
 * authentication, first-protected-request and cast traffic. It reads and changes state shared
 * through api: the one-shot firstProtectedRequestPending flag, the session activity lease,
 * lastAuthenticationFailure, the session itself and the diagnostics recorder. Any failure on a
 * request tagged with CastRequestTrace schedules cast cleanup with a reason string before the
 * exception leaves.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * authenticationRoute switches this call to the authentication timeout, authentication diagnostics
 * and the authentication error mapping; a non-null responseTimeoutMillis swaps in a response-bound
 * client for this call only.
 */
private class PlaybackCreationBlock(
    private val authenticationRoute: Boolean,
    private val request: Request,
    private val api: AuthenticatedServerApi,
    private val responseTimeoutMillis: Long?,
) {
    /**
     * Returns the decoded body only for a successful status, and a 202 counts as failure on cast
     * requests; every other outcome throws. The catch clauses run from specific to general, so an
     * ApiException never reaches the general Exception clause.
     */
    suspend fun invoke(): PlaybackCreated {
            // elapsedRealtime is monotonic, so every elapsedRequestMs value below is unaffected by
            // wall-clock changes.
            val started = SystemClock.elapsedRealtime()
            // Short-circuiting puts compareAndSet last, so authentication calls and calls without
            // an Authorization header never consume the shared flag. Only the first authorized
            // request to win the swap from true to false sees true.
            val firstProtectedRequest = !authenticationRoute &&
                request.header("Authorization") != null &&
                api.firstProtectedRequestPending.compareAndSet(true, false)
            // With null the shared api.client is used unchanged.
            val callClient = responseTimeoutMillis?.let {
                responseBoundClient(
                    api.client,
                    it,
                )
            } ?: api.client
            val okHttpCall = callClient.newCall(request)
            // Call.timeout() bounds the whole call, from connect through reading the body, not a
            // single phase.
            if (authenticationRoute) {
                okHttpCall.timeout().timeout(
                    api.authenticationTimeoutMillis,
                    TimeUnit.MILLISECONDS,
                )
            }
            // Set inside the response block and read by the IOException handler to tell failures
            // before any response from failures while the body was being read.
            var responseReceived = false
            return try {
                okHttpCall.awaitCancellable(PlaybackCancelCallback(request, api)) { response ->
                    responseReceived = true
                    // The body is read into memory once, capped at 256 * 1024 = 262,144 bytes, so
                    // the error decoding and the success decoding below both work on the same
                    // bytes.
                    val responseBytes = response.body?.byteStream().readBounded(
                        256 * 1024,
                    )

                    // A 202 answer to a cast request means preparation is still pending, so it is not treated as success.
                    val castPreparationPending = response.code == 202 &&
                        request.tag(CastRequestTrace::class.java) != null
                    // errorResponse is non-null exactly when the response is treated as a failure.
                    // A body that is not valid JSON falls back to a default ErrorResponse, so a
                    // failure still yields an ApiException rather than a decoding error.
                    val errorResponse = if (response.isSuccessful && !castPreparationPending) {
                        null
                    } else {
                        runCatching {
                            responseJson.decodeFromString<ErrorResponse>(responseBytes.decodeToString())
                        }.getOrDefault(ErrorResponse())
                    }

                    // A null errorResponse is logged with the code "success".
                    if (authenticationRoute) {
                        api.diagnostics.record("Authentication", "Response", mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "contentType" to (response.header("Content-Type") ?: ""),
                            "bodyLength" to responseBytes.size,
                            "code" to (errorResponse?.code ?: "success"),
                            "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        ))
                    }
                    if (firstProtectedRequest) {
                        api.diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
                            "path" to request.url.encodedPath,
                            "status" to response.code,
                            "code" to (errorResponse?.code ?: "success"),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        ))
                    }
                    // Cast diagnostics apply when either the request's own trace or the api-wide
                    // diagnostics carry a non-blank cast attempt id; authentication calls are
                    // excluded.
                    val diagnosticCastTrace = request.tag(CastRequestTrace::class.java)
                    if (
                        !authenticationRoute &&
                        (diagnosticCastTrace?.castAttemptId?.isNotBlank() == true ||
                            api.diagnostics.castAttemptId.isNotBlank())
                    ) {
                        // Evidence details come from response.request and the fixed entries are
                        // added after them, so on a shared key the fixed entry wins under Kotlin's
                        // map plus.
                        api.diagnostics.record(
                            "CastingSession",
                            "ApiApplicationResponse",
                            (response.request.tag(CastRequestEvidence::class.java)?.details ?: emptyMap()) + mapOf(
                                "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                                "method" to request.method,
                                "status" to response.code,
                                "code" to (errorResponse?.code ?: "success"),
                                "clientRequestId" to (diagnosticCastTrace?.clientRequestId ?: ""),
                                "serverRequestId" to (
                                    response.header("X-Obscured-Request-ID")
                                        ?: diagnosticCastTrace?.serverRequestId
                                        ?: ""
                                    ),
                            ),
                        )
                    }

                    // Same condition that left errorResponse null, so this branch and the
                    // requireNotNull below cannot disagree.
                    if (response.isSuccessful && !castPreparationPending) {
                        // Only authorized non-authentication calls refresh the session activity
                        // lease.
                        if (!authenticationRoute && request.header("Authorization") != null) {
                            api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                        }
                        // On a non-authentication call a decoding failure is rethrown as it is and
                        // ends in the general Exception handler below. On the authentication route
                        // it is recorded, the session is cleared and it is wrapped in
                        // AuthenticationResponseParseException.
                        runCatching {
                            responseJson.decodeFromString<PlaybackCreated>(responseBytes.decodeToString())
                        }.getOrElse { failure ->
                            if (!authenticationRoute) throw failure
                            api.diagnostics.record(
                                "Authentication",
                                "ResponseParseFailed",
                                safeResponseParseDetails(
                                    failure,
                                    responseBytes.decodeToString(),
                                ) + mapOf(
                                    "responseReceived" to true,
                                    "status" to response.code,
                                    "bodyLength" to responseBytes.size,
                                    "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                                    "schemaVersion" to "auth-session-v1",
                                    "clientVersion" to "0.38.1-poc42a",
                                    "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                    "serverVersion" to api.endpoint.productVersion,
                                    "serverBuild" to api.endpoint.buildCommit,
                                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                                ),
                            )
                            // Clearing happens before the throw, so a caller handling the
                            // exception already sees no session.
                            api.clearSession()
                            throw AuthenticationResponseParseException(cause = failure)
                        }
                    } else {
                        // Cannot fail: errorResponse was set for exactly this branch.
                        val finalErrorResponse = requireNotNull(errorResponse)
                        // A 401 on an ordinary call ends the session. A 401 on the authentication
                        // route instead falls through to the reason mapping, where for example
                        // "invalid_credentials" becomes "InvalidCredentials".
                        if (response.code == 401 && !authenticationRoute) {
                            api.lastAuthenticationFailure += mapOf("code" to finalErrorResponse.code)
                            api.clearSession()
                            throw AuthenticationExpiredException()
                        }
                        if (authenticationRoute) {
                            // Two server codes share "Unavailable". Any unlisted code, including
                            // the empty default of ErrorResponse, maps to "RequestRejected".
                            val reason = when (finalErrorResponse.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "invalid_request" -> "InvalidRequest"
                                "authentication_timeout" -> "TimedOut"
                                "rate_limited" -> "RateLimited"
                                "server_locked" -> "Locked"
                                "session_unavailable", "server_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            }
                            api.diagnostics.record("Authentication", "Failed", mapOf(
                                "reason" to reason,
                                "status" to response.code,
                                "code" to finalErrorResponse.code,
                            ))
                        }
                        // For example, a 202 on a cast request with body code
                        // "cast_preparation_pending" becomes ApiException(202,
                        // "cast_preparation_pending"), which the ApiException handler recognizes
                        // and leaves without cleanup.
                        throw ApiException(
                            status = response.code,
                            code = finalErrorResponse.code,
                            message = finalErrorResponse.error,
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Coroutine cancellation on a cast request schedules cleanup with
                // "response_cancelled" and records the trace's header flags. The same exception is
                // rethrown so cancellation keeps propagating.
                val trace = request.tag(CastRequestTrace::class.java)
                if (trace != null) {
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                    api.diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ))
                }
                throw error
            } catch (error: IOException) {
                val trace = request.tag(CastRequestTrace::class.java)
                // An IOException from a call that was cancelled, not timed out, is treated like
                // coroutine cancellation on cast requests and converted into a
                // CancellationException that keeps the IOException as its cause. On other requests
                // it falls through to the checks below.
                if (okHttpCall.isCanceled() && !error.isTimeoutFailure() && trace != null) {
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                    api.diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ))
                    throw CancellationException("HTTP call cancelled").apply { initCause(error) }
                }
                // Any remaining transport failure on a cast request is wrapped in
                // CastSessionTransportException. The wrapper carries whether request headers were
                // sent and response headers received, the timeout flag and the cast identifiers.
                if (trace != null) {
                    api.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_body_transport_failed",
                    )
                    api.diagnostics.recordException("CastingSession", "CastPreparationTransportFailed", error, mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "responseReceived" to responseReceived,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                        "timedOut" to error.isTimeoutFailure(),
                    ))
                    throw CastSessionTransportException(
                        error,
                        trace.requestHeadersSent.get(),
                        trace.responseHeadersReceived.get(),
                        error.isTimeoutFailure(),
                        trace.castAttemptId,
                        trace.clientRequestId,
                        trace.serverRequestId,
                    )
                }
                // On the authentication route a timeout becomes AuthenticationTimeoutException,
                // while other transport failures are recorded and then rethrown as the original
                // IOException.
                if (authenticationRoute) {
                    val timedOut = error.isTimeoutFailure()
                    api.diagnostics.record("Authentication", if (timedOut) "TimedOut" else "TransportFailed", mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to error.javaClass.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ))
                    if (timedOut) throw AuthenticationTimeoutException(cause = error)
                }
                throw error
            } catch (error: ApiException) {
                // Cleanup is skipped only when both the status is 202 and the code is
                // "cast_preparation_pending". Any other ApiException on a cast request, including
                // a 202 with a different code, schedules cleanup.
                if (error.status != 202 || error.code != "cast_preparation_pending") {
                    val trace = request.tag(CastRequestTrace::class.java)
                    if (trace != null) {
                        api.scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_processing_failed",
                        )
                    }
                }
                throw error
            } catch (error: Exception) {
                // Catches any remaining exception, such as a decoding failure from the success
                // path. It schedules cast cleanup when the request carries a trace, then rethrows
                // the exception unchanged.
                val trace = request.tag(CastRequestTrace::class.java)
                if (trace != null) {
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
