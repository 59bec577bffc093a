/*
 * Runs one OkHttp call for an authenticated server API on the IO dispatcher and turns the response
 * into a decoded JSON value of type T or into a typed exception. The response lambda is handed to
 * awaitCancellable, which delivers the response, and everything that lambda throws passes through
 * the catch chain below. Authentication calls, first-protected-request calls and calls tagged with
 * CastRequestTrace each write their own diagnostics events. Failing calls that carry a cast trace
 * also schedule cleanup for a cast that went undelivered. Where it applies, the session is cleared
 * through api.clearSession.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Callers mark sign-in traffic with authenticationRoute, which gets its own call timeout, parse
 * handling and failure diagnostics; a non-null responseTimeoutMillis swaps in a response-bound
 * client just for this call.
 */
internal suspend inline fun <reified T> heartbeatExecuteJson(
    api: AuthenticatedServerApi,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): T = withContext(Dispatchers.IO) {
    val started = SystemClock.elapsedRealtime()
    // compareAndSet clears the shared flag, so only one request per api instance is reported as
    // the first protected request. That flag is used up only by a non-authentication request that
    // carries an Authorization header.
    val firstProtectedRequest =
        !authenticationRoute &&
            request.header("Authorization") != null &&
            api.firstProtectedRequestPending.compareAndSet(true, false)
    val client =
        responseTimeoutMillis?.let { timeout ->
            responseBoundClient(api.client, timeout)
        } ?: api.client
    val call = client.newCall(request)
    // The per-call timeout applies only to authentication calls; other calls keep the timeouts of
    // the client chosen above.
    if (authenticationRoute) {
        call.timeout().timeout(
            timeout = api.authenticationTimeoutMillis,
            unit = TimeUnit.MILLISECONDS,
        )
    }
    // Set once the response lambda starts, so a later IOException (for example while reading the
    // body) can report that a response did arrive.
    var responseReceived = false
    val cancelCall = HeartbeatCancelHandler(request, api)
    val handleResponse: (Response) -> T = handleResponse@{ response ->
        responseReceived = true
        // The body is read once, through readBounded with a limit of 262_144, and the same bytes
        // are reused for error decoding, diagnostics and success decoding.
        val responseBody =
            response.body?.byteStream().readBounded(262_144)
        val accepted = response.code == 202
        val cast = request.tag(CastRequestTrace::class.java) != null
        // A 202 on a cast request carries an error body (e.g. a pending preparation).
        val error =
            if (!response.isSuccessful || (accepted && cast)) {
                runCatching {
                    responseJson.decodeFromString<ErrorResponse>(responseBody.decodeToString())
                }.getOrElse { ErrorResponse() }
            } else {
                null
            }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Response",
                mapOf(
                    "responseReceived" to true,
                    "status" to response.code,
                    "contentType" to response.header("Content-Type").orEmpty(),
                    "bodyLength" to responseBody.size,
                    "code" to (error?.code ?: "success"),
                    "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
        }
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
        val trace = request.tag(CastRequestTrace::class.java)
        if (!authenticationRoute &&
            (trace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())
        ) {
            // Evidence is read from response.request, the request OkHttp finally sent. In the map
            // sum the fixed keys on the right replace any keys of the same name in its details.
            val authoritative = response.request.tag(CastRequestEvidence::class.java)
            api.diagnostics.record(
                "CastingSession",
                "ApiApplicationResponse",
                (authoritative?.details ?: emptyMap()) + mapOf(
                    "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                    "method" to request.method,
                    "status" to response.code,
                    "code" to (error?.code ?: "success"),
                    "clientRequestId" to trace?.clientRequestId.orEmpty(),
                    "serverRequestId" to
                        (response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId.orEmpty()),
                ),
            )
        }
        // A cast request answered with 202 skips this branch. It falls through to
        // ApiException(202, code) even though isSuccessful is true.
        if (response.isSuccessful && !(accepted && cast)) {
            if (!authenticationRoute && request.header("Authorization") != null) {
                // Only successful authenticated non-authentication calls refresh the session
                // activity lease.
                api.sessionActivityLease.recordAuthenticatedActivity(
                    SystemClock.elapsedRealtime(),
                )
            }
            return@handleResponse runCatching {
                responseJson.decodeFromString<T>(responseBody.decodeToString())
            }.getOrElse { failure ->
                if (!authenticationRoute) throw failure
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(failure, responseBody.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to responseBody.size,
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to api.endpoint.productVersion,
                        "serverBuild" to api.endpoint.buildCommit,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    ),
                )
                // On authentication routes a malformed success body also drops the session before
                // the wrapped exception is thrown.
                api.clearSession()
                throw AuthenticationResponseParseException(failure)
            }
        }
        // error is non-null here because reaching this line needs the same condition that built
        // it: not successful, or a 202 cast.
        val serverError = requireNotNull(error)
        if (response.code == 401 && !authenticationRoute) {
            // Adding a map replaces any earlier "code" entry and keeps the other keys of
            // lastAuthenticationFailure.
            api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf(
                "code" to serverError.code,
            )
            api.clearSession()
            throw AuthenticationExpiredException()
        }
        if (authenticationRoute) {
            api.diagnostics.record(
                "Authentication",
                "Failed",
                mapOf(
                    "reason" to when (serverError.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "authentication_timeout" -> "TimedOut"
                        "session_unavailable", "server_unavailable" -> "Unavailable"
                        "rate_limited" -> "RateLimited"
                        "invalid_request" -> "InvalidRequest"
                        "server_locked" -> "Locked"
                        else -> "RequestRejected"
                    },
                    "status" to response.code,
                    "code" to serverError.code,
                ),
            )
        }
        throw ApiException(response.code, serverError.code, serverError.error)
    }
    // Catch order matters. CancellationException comes before IOException, and ApiException before
    // the catch-all Exception, so each failure takes only its most specific branch.
    try {
        call.awaitCancellable(cancelCall, handleResponse)
    } catch (failure: CancellationException) {
        val trace = request.tag(CastRequestTrace::class.java)
        // A coroutine cancellation is always rethrown unchanged; only cast requests first get
        // cleanup and a cancellation event.
        trace?.let { castTrace ->
            api.scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            api.diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to
                        SystemClock.elapsedRealtime() - started,
                ),
            )
        }
        throw failure
    } catch (failure: IOException) {
        val trace = request.tag(CastRequestTrace::class.java)
        // A cancelled call whose failure is not a timeout is turned into a CancellationException
        // only when a cast trace exists. Without one it continues to the authentication handling
        // and is rethrown as an IOException.
        if (call.isCanceled() && !failure.isTimeoutFailure()) {
            trace?.let { castTrace ->
                api.scheduleUndeliveredCastCleanup(
                    castTrace,
                    request.header("Authorization").orEmpty(),
                    "response_cancelled",
                )
                api.diagnostics.record(
                    "CastingSession",
                    "CastSessionRequestCancelled",
                    mapOf(
                        "castAttemptId" to castTrace.castAttemptId,
                        "clientRequestId" to castTrace.clientRequestId,
                        "serverRequestId" to castTrace.serverRequestId,
                        "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                        "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                        "elapsedRequestMs" to
                            SystemClock.elapsedRealtime() - started,
                    ),
                )
                throw CancellationException("HTTP call cancelled").also { error ->
                    error.initCause(failure)
                }
            }
        }
        // Every other transport failure on a cast request is wrapped in
        // CastSessionTransportException. That wrapper carries the header-progress flags and
        // whether the failure was a timeout.
        request.tag(CastRequestTrace::class.java)?.let { castTrace ->
            api.scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            api.diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                failure,
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                    "timedOut" to failure.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = failure,
                requestHeadersSent = castTrace.requestHeadersSent.get(),
                responseHeadersReceived = castTrace.responseHeadersReceived.get(),
                timedOut = failure.isTimeoutFailure(),
                castAttemptId = castTrace.castAttemptId,
                clientRequestId = castTrace.clientRequestId,
                serverRequestId = castTrace.serverRequestId,
            )
        }
        // On authentication routes a timeout becomes AuthenticationTimeoutException, while other
        // transport failures are recorded and rethrown as they are.
        if (authenticationRoute) {
            val timedOut = failure.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to (failure::class.java.simpleName),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(failure)
        }
        throw failure
    } catch (failure: ApiException) {
        // A 202 with cast_preparation_pending is an expected intermediate answer, so it doesn't
        // schedule cleanup; any other ApiException on a cast request does.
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
        // Failures not matched above, such as JSON decoding errors or
        // AuthenticationExpiredException, still schedule cast cleanup before they are rethrown.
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
