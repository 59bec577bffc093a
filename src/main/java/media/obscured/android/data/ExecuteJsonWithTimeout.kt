/*
 * Sends one HTTP request on the IO dispatcher and turns the result into a decoded value of T or a
 * typed exception, recording diagnostics along the way. A successful response has its body read
 * with a size limit and decoded as JSON into T. Error statuses are decoded into an ErrorResponse
 * and rethrown as ApiException or AuthenticationExpiredException. Requests tagged with a
 * CastRequestTrace get a cleanup scheduled when they are cancelled, fail in transport or fail
 * during processing, except when the server answers that cast preparation is still pending. State
 * is shared with the receiver through firstProtectedRequestPending, lastAuthenticationFailure,
 * sessionActivityLease and the session that clearSession resets.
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
 * The function is inline and T is reified so that decodeFromString can resolve T's serializer at
 * each call site.
 */
internal suspend inline fun <reified T : Any> AuthenticatedServerApi.executeJson(
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): T = withContext(Dispatchers.IO) {
    val requestStarted = SystemClock.elapsedRealtime()
    // The path is captured before the call so the cast diagnostics below can log it even when the
    // response belongs to a different final request.
    val requestPath = request.url.encodedPath
    // Because of short-circuiting, only non-authentication requests that carry an Authorization
    // header can flip the shared flag. The compareAndSet lets exactly one such request in the
    // receiver's lifetime report FirstProtectedRequest.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    // The shared client is used when no response timeout is given or when responseBoundClient
    // returns null.
    val baseClient =
        if (responseTimeoutMillis != null) responseBoundClient(client, responseTimeoutMillis) ?: client else client
    val httpCall = baseClient.newCall(request)
    if (authenticationRoute) {
        // Preserve connect/read budgets but bound the full attempt, including response-header wait.
        httpCall.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set as soon as the response handler runs, so a transport failure while reading the
    // body is logged with responseReceived true.
    var responseReceived = false
    try {
        // For traced requests, the first lambda schedules cast cleanup with reason
        // response_cancelled.
        httpCall.awaitCancellable(
            {
                request.tag(CastRequestTrace::class.java)?.let {
                    scheduleUndeliveredCastCleanup(
                        it,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                }
            },
        ) { response: Response ->
            responseReceived = true
            // The body is read with a limit of 262144 bytes before any decoding, so both the
            // success path and the error path work on the same byte array.
            val body = response.body?.byteStream().readBounded(262144)
            // A 202 on a traced cast request is treated as not finished. It takes the error path,
            // and the catch below uses that to recognise cast_preparation_pending.
            val castPreparationPending = response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
            val error = if (response.isSuccessful && !castPreparationPending) {
                null
            } else {
                // If the error body is unparseable, a default ErrorResponse is used instead. This
                // keeps error non-null whenever the success condition fails, which requireNotNull
                // below relies on.
                runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }
                    .getOrDefault(ErrorResponse())
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type").orEmpty()),
                        "bodyLength" to body.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                    ),
                )
            }
            // This fires only for the single request that won the compareAndSet above.
            if (firstProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                    ),
                )
            }
            val castTrace = request.tag(CastRequestTrace::class.java)
            if (!authenticationRoute &&
                (castTrace?.castAttemptId?.isNotBlank() == true ||
                    diagnostics.castAttemptId.isNotBlank())
            ) {
                // OkHttp's response.request is the request that was finally sent, so evidence
                // attached by interceptors is read from it rather than from the original request.
                val details = response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty()
                diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    details +
                        mapOf(
                            "requestPath" to diagnosticRequestPath(requestPath),
                            "method" to request.method,
                            "status" to response.code,
                            "code" to (error?.code ?: "success"),
                            "clientRequestId" to (castTrace?.clientRequestId.orEmpty()),
                            "serverRequestId" to
                                (
                                    response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId
                                        ?: ""
                                    ),
                        ),
                )
            }
            // This condition mirrors the one that left error null, so the two branches agree on
            // what counts as success.
            if (response.isSuccessful && !castPreparationPending) {
                // Authenticated calls extend the session activity lease.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // On a non-authentication route a decode failure is rethrown unchanged.
                runCatching<T> {
                    responseJson.decodeFromString(body.decodeToString())
                }.getOrElse {
                    if (!authenticationRoute) throw it
                    // On an authentication route, an unparseable success body is logged with
                    // version and build details. The session is then cleared so no half-built
                    // session survives the AuthenticationResponseParseException.
                    val parseDetails = safeResponseParseDetails(it, body.decodeToString())
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        parseDetails +
                            mapOf(
                                "responseReceived" to responseReceived,
                                "status" to response.code,
                                "bodyLength" to body.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                                "clientVersion" to "0.38.1-poc42a",
                                "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                                "serverVersion" to endpoint.productVersion,
                                "serverBuild" to endpoint.buildCommit,
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                            ),
                    )
                    clearSession()
                    throw AuthenticationResponseParseException(it)
                }
            } else {
                // This cannot fail, because error is null only when the success condition above
                // holds.
                val failure = requireNotNull(error)
                // A 401 on a protected route ends the session: the failure code is appended to
                // lastAuthenticationFailure before the session is cleared. A 401 on the
                // authentication route itself falls through to the reason mapping instead.
                if (response.code == 401 && !authenticationRoute) {
                    lastAuthenticationFailure =
                        lastAuthenticationFailure + mapOf("code" to failure.code)
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Unknown codes map to RequestRejected. For example, a 403 with code
                    // server_locked is logged as Locked and then thrown as ApiException(403,
                    // "server_locked", …).
                    val reason = when (failure.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "invalid_request" -> "InvalidRequest"
                        "rate_limited" -> "RateLimited"
                        "server_locked" -> "Locked"
                        "server_unavailable" -> "Unavailable"
                        "authentication_timeout" -> "TimedOut"
                        "session_unavailable" -> "Unavailable"
                        else -> "RequestRejected"
                    }
                    diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to reason,
                            "status" to response.code,
                            "code" to failure.code,
                        ),
                    )
                }
                throw ApiException(response.code, failure.code, failure.error)
            }
        }
    } catch (cancelled: CancellationException) {
        // A cancelled traced request schedules cleanup and logs how far the exchange got, using
        // the two header flags.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to trace.castAttemptId,
                    "clientRequestId" to trace.clientRequestId,
                    "serverRequestId" to trace.serverRequestId,
                    "requestHeadersSent" to trace.requestHeadersSent.get(),
                    "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                ),
            )
        }
        // Rethrowing keeps coroutine cancellation propagating to the caller.
        throw cancelled
    } catch (transport: IOException) {
        val castTrace = request.tag(CastRequestTrace::class.java)
        // OkHttp reports Call.cancel() as an IOException. A traced call that was cancelled other
        // than by a timeout is converted into a CancellationException, so callers treat it the
        // same as coroutine cancellation.
        if (httpCall.isCanceled() && !transport.isTimeoutFailure() && castTrace != null) {
            scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
            diagnostics.record(
                "CastingSession",
                "CastSessionRequestCancelled",
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                ),
            )
            throw CancellationException("HTTP call cancelled").initCause(transport)
        }
        // Any other transport failure on a traced request is wrapped with the header-progress
        // flags and the request ids. Because this branch throws, a traced request never reaches
        // the authentication handling below.
        if (castTrace != null) {
            scheduleUndeliveredCastCleanup(
                castTrace,
                request.header("Authorization").orEmpty(),
                "response_body_transport_failed",
            )
            diagnostics.recordException(
                "CastingSession",
                "CastPreparationTransportFailed",
                transport,
                mapOf(
                    "castAttemptId" to castTrace.castAttemptId,
                    "clientRequestId" to castTrace.clientRequestId,
                    "serverRequestId" to castTrace.serverRequestId,
                    "requestHeadersSent" to castTrace.requestHeadersSent.get(),
                    "responseHeadersReceived" to castTrace.responseHeadersReceived.get(),
                    "responseReceived" to responseReceived,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                    "timedOut" to transport.isTimeoutFailure(),
                ),
            )
            throw CastSessionTransportException(
                cause = transport,
                requestHeadersSent = castTrace.requestHeadersSent.get(),
                responseHeadersReceived = castTrace.responseHeadersReceived.get(),
                timedOut = transport.isTimeoutFailure(),
                castAttemptId = castTrace.castAttemptId,
                clientRequestId = castTrace.clientRequestId,
                serverRequestId = castTrace.serverRequestId,
            )
        }
        // On the authentication route a timeout becomes AuthenticationTimeoutException. Any other
        // IOException is logged and rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = transport.isTimeoutFailure()
            diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived,
                    "errorCategory" to transport::class.java.simpleName,
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStarted,
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(transport)
        }
        throw transport
    } catch (failure: ApiException) {
        // This handler must come before the generic Exception handler, which would otherwise catch
        // ApiException too. A 202 with cast_preparation_pending means the server is still
        // preparing, so no cleanup is scheduled.
        val pending = failure.status == 202 &&
            failure.code == "cast_preparation_pending"
        if (!pending) {
            request.tag(CastRequestTrace::class.java)?.let {
                scheduleUndeliveredCastCleanup(
                    it,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw failure
    } catch (failure: Exception) {
        // Any remaining failure, such as a JSON decode error on a protected route, still schedules
        // cast cleanup for traced requests before it is rethrown.
        request.tag(CastRequestTrace::class.java)?.let {
            scheduleUndeliveredCastCleanup(
                it,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw failure
    }
}
