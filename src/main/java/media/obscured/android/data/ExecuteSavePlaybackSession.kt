/*
 * Runs a single HTTP call that saves a playback session and turns the raw response into a
 * SavedPlaybackSession or a typed exception, recording diagnostics along the way. The
 * authenticated API's client, diagnostics, session lease and session state are shared with the
 * rest of the client, and this function can clear the session. The response body is read once and
 * decoded either as a session or as an ErrorResponse. When the request carries a CastRequestTrace,
 * every failure path except a pending cast preparation schedules a cleanup with a reason that
 * tells where the call failed.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * Private suspend extension on AuthenticatedServerApi; authenticationRoute switches between
 * authentication handling (fixed call timeout, auth diagnostics, parse failures wrapped) and
 * protected-request handling (401 clears the session, parse failures rethrown raw).
 */
private suspend fun AuthenticatedServerApi.executeSavePlaybackSession(request: Request, authenticationRoute: Boolean, responseTimeoutMillis: Long? = null): SavedPlaybackSession {
    val started = SystemClock.elapsedRealtime()
    // The && chain consumes the shared flag only for a non-authentication request with an
    // Authorization header, and compareAndSet lets exactly one such caller win until the flag is
    // set to true again.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // With a timeout given, the call runs on a client derived from the shared one; without it, the
    // shared client is used unchanged.
    val boundedClient = responseTimeoutMillis?.let { responseBoundClient(client, it) } ?: client
    val call = boundedClient.newCall(request)
    if (authenticationRoute) {
        // Call.timeout() bounds the whole call, so an authentication request that takes too long
        // surfaces as a timeout IOException, handled in the IOException branch below.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside the response callback so the catch blocks can tell a failure before any response
    // from one that happened after the response arrived.
    var responseReceived = false
    try {
        return call.awaitCancellable(SavePlaybackSessionCancelAction(request, this)) { response ->
            responseReceived = true
            // The body is read once here, so both the error decoding and the success decoding
            // below work from the same bytes.
            val body = response.body?.byteStream().readBounded(262144)
            // A 202 answer to a traced cast request is not a success: the cast preparation is still pending.
            val castPreparationPending = response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
            // error stays null only on a real success. Any other answer is decoded as an
            // ErrorResponse, and a body that is not valid JSON yields a default ErrorResponse
            // instead of an exception.
            val error = if (response.isSuccessful && !castPreparationPending) null else runCatching {
                responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString())
            }.getOrDefault(ErrorResponse())
            // A successful response is reported as "success" in the diagnostics, and any failure
            // is reported with the server's error code.
            val code = error?.code ?: "success"
            if (authenticationRoute) {
                diagnostics.record("Authentication", "Response", mapOf("responseReceived" to true, "status" to response.code, "contentType" to response.header("Content-Type").orEmpty(), "bodyLength" to body.size, "code" to code, "requestId" to response.header("X-Obscured-Request-ID").orEmpty(), "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started)))
            }
            if (firstProtectedRequest) {
                diagnostics.record("Authentication", "FirstProtectedRequest", mapOf("path" to request.url.encodedPath, "status" to response.code, "code" to code, "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started)))
            }
            val castSessionTrace = request.tag(CastRequestTrace::class.java)
            // Cast diagnostics are written when either the request's trace or the diagnostics
            // object holds a non-blank cast attempt id, but never for authentication calls.
            if (!authenticationRoute && (castSessionTrace?.castAttemptId?.isNotBlank() == true || diagnostics.castAttemptId.isNotBlank())) {
                diagnostics.record("CastingSession", "ApiApplicationResponse", response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() + mapOf("requestPath" to diagnosticRequestPath(request.url.encodedPath), "method" to request.method, "status" to response.code, "code" to code, "clientRequestId" to castSessionTrace?.clientRequestId.orEmpty(), "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: castSessionTrace?.serverRequestId.orEmpty())))
            }
            // Uses the same test as error, so a traced 202 falls into the else branch and becomes
            // an ApiException.
            if (response.isSuccessful && !castPreparationPending) {
                if (!authenticationRoute && request.header("Authorization") != null) {
                    // Only successful authenticated protected calls extend the session activity
                    // lease.
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                runCatching {
                    responseJson.decodeFromString(SavedPlaybackSession.serializer(), body.decodeToString())
                }.getOrElse { failure ->
                    if (!authenticationRoute) throw failure
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(failure, body.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                        ),
                    )
                    // The session is cleared before the parse exception is thrown, so a login
                    // answer that cannot be read leaves no session behind.
                    clearSession()
                    throw AuthenticationResponseParseException(failure)
                }
            } else {
                // This holds because this branch uses the same condition under which error was
                // decoded.
                requireNotNull(error)
                if (response.code == 401 && !authenticationRoute) {
                    // Adding a map overwrites an existing "code" key, so only the latest failure
                    // code is kept.
                    lastAuthenticationFailure = lastAuthenticationFailure + mapOf("code" to error.code)
                    // A 401 on a protected route ends the session, and the caller gets
                    // AuthenticationExpiredException instead of an ApiException.
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Maps server codes to a failure reason; for example "session_unavailable" and
                    // "server_unavailable" both give "Unavailable", and an unknown code gives
                    // "RequestRejected".
                    diagnostics.record(
                        "Authentication", "Failed", mapOf(
                            "reason" to when (error.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "authentication_timeout" -> "TimedOut"
                                "server_unavailable" -> "Unavailable"
                                "server_locked" -> "Locked"
                                "rate_limited" -> "RateLimited"
                                "invalid_request" -> "InvalidRequest"
                                "session_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            }, "status" to response.code, "code" to error.code
                        )
                    )
                }
                throw ApiException(response.code, error.code, error.error)
            }
        }
    } catch (exception: CancellationException) {
        // Coroutine cancellation of a traced cast request schedules cleanup and logs how far the
        // request got, then the cancellation is rethrown unchanged.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            val cancelledElapsedMillis = SystemClock.elapsedRealtime() - started
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to cancelledElapsedMillis,
                ),
            )
        }
        throw exception
    } catch (exception: IOException) {
        val castSessionTrace = request.tag(CastRequestTrace::class.java)
        // A call cancelled for a reason other than a timeout is treated like coroutine
        // cancellation, but only for traced cast requests.
        if (call.isCanceled() && !exception.isTimeoutFailure()) {
            castSessionTrace?.let { trace ->
                scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                val cancelledElapsedMillis = SystemClock.elapsedRealtime() - started
                diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to trace.castAttemptId,
                        "clientRequestId" to trace.clientRequestId,
                        "serverRequestId" to trace.serverRequestId,
                        "requestHeadersSent" to trace.requestHeadersSent.get(),
                        "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to cancelledElapsedMillis,
                    ),
                )
                // The IOException becomes a CancellationException with the original as its cause;
                // an untraced cancelled call skips this and falls through as a normal IOException.
                throw CancellationException("HTTP call cancelled").apply { initCause(exception) }
            }
        }
        // Any other transport failure on a traced cast request is wrapped in
        // CastSessionTransportException; because it is thrown from a catch handler, the
        // ApiException and Exception handlers below do not catch it again.
        castSessionTrace?.let { trace ->
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            val transportElapsedMillis = SystemClock.elapsedRealtime() - started
            diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                exception,
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived,
                    "elapsedRequestMs" to transportElapsedMillis,
                    "timedOut" to exception.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = exception,
                requestHeadersSent = trace.requestHeadersSent.get(),
                responseHeadersReceived = trace.responseHeadersReceived.get(),
                timedOut = exception.isTimeoutFailure(),
                castAttemptId = trace.castAttemptId,
                clientRequestId = trace.clientRequestId,
                serverRequestId = trace.serverRequestId,
            )
        }
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception::class.java.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            // Only a timeout is converted; other authentication transport failures are rethrown as
            // the original IOException.
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    } catch (exception: ApiException) {
        // Cleanup is skipped only when both values match: a 202 with "cast_preparation_pending"
        // schedules none, while a 202 with any other code or a 409 schedules it.
        if (exception.status != 202 || exception.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw exception
    } catch (exception: Exception) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw exception
    }
}
