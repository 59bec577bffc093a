/*
 * Runs one OkHttp request expected to return a MediaSkipScene and turns the outcome into either a
 * parsed value or a typed exception, recording diagnostics along the way. The same path serves
 * authentication routes and protected routes. The authenticationRoute flag picks the call timeout,
 * the authentication-only diagnostics, and how a parse failure is handled. Requests tagged with a
 * CastRequestTrace get cast diagnostics and a scheduled cleanup on the exception paths, except for
 * an ApiException with status 202 and code cast_preparation_pending. Shared state on api is read
 * and changed: the first-protected-request flag, the session activity lease,
 * lastAuthenticationFailure and the session itself.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request

internal suspend fun executeSkipScene(
    api: AuthenticatedServerApi,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): MediaSkipScene {
    // Monotonic start time. Every elapsedRequestMs value below is measured from here, so
    // wall-clock changes do not affect it.
    val requestStarted = SystemClock.elapsedRealtime()
    // compareAndSet runs last, so the shared flag is used up only by a non-authentication request
    // that carries an Authorization header. Among concurrent such requests, only one wins and logs
    // FirstProtectedRequest.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // With a response timeout, a client derived from api.client is used. If responseBoundClient
    // returns null, or no timeout is given, api.client is used unchanged.
    val httpClient = responseTimeoutMillis?.let { timeout ->
        responseBoundClient(api.client, timeout) ?: api.client
    } ?: api.client
    val call = httpClient.newCall(request)
    if (authenticationRoute) {
        // Authentication calls get a whole-call timeout. When it expires, it surfaces as an
        // IOException handled in the catch below.
        call.timeout().timeout(api.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set inside the response callback so the transport-failure diagnostics can show whether a
    // response arrived before the IOException.
    var responseReceived = false
    return try {
        call.awaitCancellable(
            {
                // For a traced request, this callback given to awaitCancellable schedules the same
                // response_cancelled cleanup that the cancellation handlers below use.
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
                }
            },
        ) { response ->
            responseReceived = true
            // The body is read up to 262144 bytes (256 * 1024) whatever the status, because both
            // the success JSON and the error JSON are decoded from these bytes.
            val body = response.body?.byteStream().readBounded(256 * 1024)
            // A 202 on a traced request is not treated as success, even though isSuccessful is
            // true. It goes to the error branch and ends as ApiException(202, code, ...).
            val castPreparationPending = response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
            // The error body is decoded only for non-success outcomes. A body that cannot be
            // parsed falls back to a default ErrorResponse, so the status still reaches
            // ApiException.
            val error = if (response.isSuccessful && !castPreparationPending) null else runCatching {
                responseJson.decodeFromString<ErrorResponse>(body.decodeToString())
            }.getOrDefault(ErrorResponse())
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type").orEmpty()),
                        "bodyLength" to body.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
                    ),
                )
            }
            val trace = request.tag(CastRequestTrace::class.java)
            // Cast diagnostics fire for non-authentication requests when either the request's
            // trace or the global diagnostics has a non-blank cast attempt id. This means untagged
            // requests made during a cast attempt are logged too.
            if (!authenticationRoute && (trace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
                // Evidence is read from response.request, which OkHttp may have replaced through
                // interceptors or redirects, rather than from the original request.
                val requestEvidence = response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty()
                api.diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    requestEvidence + mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to (trace?.clientRequestId ?: ""),
                        "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId ?: ""),
                    ),
                )
            }
            if (response.isSuccessful && !castPreparationPending) {
                if (!authenticationRoute && request.header("Authorization") != null) {
                    // Only successful, authenticated, non-authentication responses extend the
                    // session activity lease.
                    api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // On a protected route, a parse failure rethrows the decoding exception unchanged.
                // On the authentication route, it is logged, the session is cleared, and the
                // exception is wrapped in AuthenticationResponseParseException.
                runCatching {
                    responseJson.decodeFromString<MediaSkipScene>(body.decodeToString())
                }.recoverCatching { exception ->
                    if (!authenticationRoute) throw exception
                    api.diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        safeResponseParseDetails(exception, body.decodeToString()) + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to body.size,
                            "requestId" to (response.header("X-Obscured-Request-ID").orEmpty()),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
                        ),
                    )
                    api.clearSession()
                    throw AuthenticationResponseParseException(exception)
                }.getOrThrow()
            } else {
                // error is non-null here, because it is null only for a successful response that
                // is not a pending cast preparation.
                requireNotNull(error)
                // A 401 on a protected route is treated as expiry. The server code is merged into
                // lastAuthenticationFailure, replacing any earlier code entry, the session is
                // cleared, and AuthenticationExpiredException is thrown instead of ApiException.
                if (response.code == 401 && !authenticationRoute) {
                    api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf("code" to error.code)
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                // Known server codes map to a reason label, and any other code is reported as
                // RequestRejected. For example, rate_limited is logged as RateLimited.
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (error.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "authentication_timeout" -> "TimedOut"
                                "rate_limited" -> "RateLimited"
                                "server_locked" -> "Locked"
                                "invalid_request" -> "InvalidRequest"
                                "server_unavailable", "session_unavailable" -> "Unavailable"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to error.code,
                        ),
                    )
                }
                // For a traced 202, this carries the server's code, which the ApiException handler
                // compares with cast_preparation_pending.
                throw ApiException(response.code, error.code, error.error)
            }
        }
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation: a traced request schedules cleanup and logs the cancellation.
        // The original exception is then rethrown so that cancellation keeps propagating.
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
                ),
            )
        }
        throw cancelled
    } catch (exception: IOException) {
        // An IOException on a cancelled call that isTimeoutFailure does not flag is turned back
        // into a CancellationException for traced requests, with the IOException as its cause.
        // Untraced requests continue to the handling below.
        if (call.isCanceled() && !exception.isTimeoutFailure()) {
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
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
                    ),
                )
                throw CancellationException("HTTP call cancelled").also { it.initCause(exception) }
            }
        }
        // Any other transport failure on a traced request becomes a CastSessionTransportException.
        // It carries the trace ids, the header-progress flags read at this moment, and whether the
        // failure was a timeout.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
            api.diagnostics.recordException(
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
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
        // Reached only for untraced requests. On the authentication route, a timeout becomes
        // AuthenticationTimeoutException, and other failures are logged and then rethrown as the
        // original IOException.
        if (authenticationRoute) {
            val timedOut = exception.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to exception.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - requestStarted),
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(exception)
        }
        throw exception
    } catch (exception: ApiException) {
        // A 202 with cast_preparation_pending skips cleanup. Every other ApiException on a traced
        // request schedules response_processing_failed cleanup.
        if (exception.status != 202 || exception.code != "cast_preparation_pending") {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
            }
        }
        throw exception
    } catch (exception: Exception) {
        // Any remaining exception schedules response_processing_failed cleanup for a traced
        // request before it is rethrown. An example is a decoding failure on a protected route.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_processing_failed")
        }
        throw exception
    }
}
