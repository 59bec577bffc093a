/*
 * Runs one HTTP call for the authenticated server API and turns its outcome into either a decoded
 * map of string-to-boolean flags or a typed exception. Along the way it records diagnostics for
 * authentication requests, for the first protected request, and for requests carrying a cast trace
 * or made while a cast attempt is active. Traced requests that end in cancellation, transport
 * failure or a processing error have a cleanup scheduled under a reason string. The response
 * callback throws API and session exceptions, and the catch blocks below sort those exceptions and
 * transport failures into the exception the caller finally sees.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request

suspend fun AuthenticatedServerApi.executeDeleteSkipScene(
    authenticationRoute: Boolean, request: Request, responseTimeoutMillis: Long?): Map<String, Boolean> {
    val started = SystemClock.elapsedRealtime()
    // A request counts as authenticated only off the authentication route and only when it carries
    // an Authorization header; only such requests refresh the session activity lease on success.
    val authenticatedRequest = !authenticationRoute &&
        request.header("Authorization") != null
    // compareAndSet flips the shared flag from true to false exactly once, so across concurrent
    // calls at most one request is logged as the first protected request.
    val firstProtectedRequest = authenticatedRequest &&
        firstProtectedRequestPending.compareAndSet(true, false)
    var responseReceived = false
    // A null timeout keeps the shared client, and so does a null result from responseBoundClient.
    val callClient = responseTimeoutMillis?.let {
        responseBoundClient(client, it) ?: client
    } ?: client
    val call = callClient.newCall(request)
    // Authentication calls get a whole-call timeout on top of any client timeouts.
    if (authenticationRoute) {
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    return try {
        call.awaitCancellable(
            {
                // Schedules cleanup with reason response_cancelled for a traced request and logs
                // the header-sent and header-received flags with the elapsed time.
                request.tag(CastRequestTrace::class.java)?.let {
                    scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
                    diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                        "castAttemptId" to it.castAttemptId, "clientRequestId" to it.clientRequestId,
                        "serverRequestId" to it.serverRequestId, "requestHeadersSent" to it.requestHeadersSent.get(),
                        "responseHeadersReceived" to it.responseHeadersReceived.get(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
                }
            },
            { response ->
                responseReceived = true
                // The body is read up to a fixed bound of 256 KiB.
                val bytes = response.body?.byteStream().readBounded(262_144)
                // A 202 on a cast-traced request is not final, so it takes the error path and its
                // body is decoded as an ErrorResponse.
                val preparationPending = response.code == 202 &&
                    request.tag(CastRequestTrace::class.java) != null
                // error stays null only for a final success; an unparsable error body falls back
                // to a default ErrorResponse rather than failing here.
                val error = if (response.isSuccessful && !preparationPending) null else runCatching {
                    responseJson.decodeFromString(ErrorResponse.serializer(), bytes.decodeToString())
                }.getOrNull() ?: ErrorResponse()
                if (authenticationRoute) {
                    diagnostics.record("Authentication", "Response", mapOf(
                        "responseReceived" to true, "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(), "bodyLength" to bytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
                }
                if (firstProtectedRequest) {
                    diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code, "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
                }
                val trace = request.tag(CastRequestTrace::class.java)
                // Cast evidence is logged off the authentication route, when either the request's
                // trace or the diagnostics object holds a non-blank cast attempt id.
                if (!authenticationRoute && (!trace?.castAttemptId.isNullOrBlank() || diagnostics.castAttemptId.isNotBlank())) {
                    // The map on the right wins on key clashes, so these fields override any
                    // details of the same name already attached to the request as evidence.
                    val evidence = (response.request.tag(CastRequestEvidence::class.java)?.details ?: emptyMap()) +
                        mapOf(
                            "requestPath" to diagnosticRequestPath(request.url.encodedPath), "method" to request.method,
                            "status" to response.code, "code" to (error?.code ?: "success"),
                            "clientRequestId" to trace?.clientRequestId.orEmpty(),
                            "serverRequestId" to (
                                response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId.orEmpty()),
                        )
                    diagnostics.record("CastingSession", "ApiApplicationResponse", evidence)
                }
                // Any response that skips this branch has a non-null error, so requireNotNull
                // below cannot fail.
                if (response.isSuccessful && !preparationPending) {
                    // The lease is stamped with the elapsed-realtime clock, the same clock used
                    // for the durations logged here.
                    if (authenticatedRequest) sessionActivityLease.recordAuthenticatedActivity(
                        SystemClock.elapsedRealtime())
                    // A success body that does not decode as a boolean map is rethrown unchanged
                    // off the authentication route; on the authentication route it is logged, the
                    // session is cleared and the failure is wrapped.
                    return@awaitCancellable runCatching {
                        responseJson.decodeFromString<Map<String, Boolean>>(bytes.decodeToString())
                    }.getOrElse { failure ->
                        if (!authenticationRoute) throw failure
                        diagnostics.record("Authentication", "ResponseParseFailed", safeResponseParseDetails(
                            failure, bytes.decodeToString()) +
                            mapOf("responseReceived" to true, "status" to response.code, "bodyLength" to bytes.size,
                                "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                                "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
                        clearSession()
                        throw AuthenticationResponseParseException(failure)
                    }
                }
                // Reaching here means the response was unsuccessful or pending, so error was set
                // just above.
                val parsed = requireNotNull(error)
                // A 401 outside authentication adds the server code to lastAuthenticationFailure
                // and clears the session before throwing, so later calls do not reuse it.
                if (response.code == 401 && !authenticationRoute) {
                    lastAuthenticationFailure =
                        lastAuthenticationFailure + mapOf("code" to parsed.code)
                    clearSession()
                    throw AuthenticationExpiredException()
                }
                if (authenticationRoute) {
                    // Server codes map to coarse reasons, for example rate_limited gives
                    // RateLimited and both unavailable codes give Unavailable; unknown codes fall
                    // to RequestRejected.
                    val reason = when (parsed.code) {
                        "invalid_credentials" -> "InvalidCredentials"
                        "rate_limited" -> "RateLimited"
                        "session_unavailable", "server_unavailable" -> "Unavailable"
                        "server_locked" -> "Locked"
                        "invalid_request" -> "InvalidRequest"
                        "authentication_timeout" -> "TimedOut"
                        else -> "RequestRejected"
                    }
                    diagnostics.record("Authentication", "Failed", mapOf("reason" to reason,
                        "status" to response.code, "code" to parsed.code))
                }
                // Every other failure, including a pending 202 on a cast-traced request, leaves as
                // an ApiException carrying status, server code and message.
                throw ApiException(response.code, parsed.code, parsed.error)
            })
    } catch (cancelled: CancellationException) {
        request.tag(CastRequestTrace::class.java)?.let {
            scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
            diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                "castAttemptId" to it.castAttemptId, "clientRequestId" to it.clientRequestId,
                "serverRequestId" to it.serverRequestId, "requestHeadersSent" to it.requestHeadersSent.get(),
                "responseHeadersReceived" to it.responseHeadersReceived.get(),
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
        }
        throw cancelled
    } catch (failure: IOException) {
        // Timeouts skip this branch, so a timed-out traced call is never reported as cancelled.
        request.tag(CastRequestTrace::class.java)?.takeIf {
            !failure.isTimeoutFailure()
        }?.let {
            // An IOException on a call that was cancelled becomes a CancellationException whose
            // cause is the original failure.
            if (call.isCanceled()) {
                scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
                diagnostics.record("CastingSession", "CastSessionRequestCancelled", mapOf(
                    "castAttemptId" to it.castAttemptId, "clientRequestId" to it.clientRequestId,
                    "serverRequestId" to it.serverRequestId, "requestHeadersSent" to it.requestHeadersSent.get(),
                    "responseHeadersReceived" to it.responseHeadersReceived.get(),
                    "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
                throw CancellationException("HTTP call cancelled").apply { initCause(failure) }
            }
        }
        // Any remaining traced transport failure, timeout included, schedules cleanup and becomes
        // a CastSessionTransportException carrying whether headers were sent or received.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(),
                "response_body_transport_failed")
            diagnostics.recordException("CastingSession", "CastPreparationTransportFailed", failure, mapOf(
                "castAttemptId" to trace.castAttemptId, "clientRequestId" to trace.clientRequestId,
                "serverRequestId" to trace.serverRequestId, "requestHeadersSent" to trace.requestHeadersSent.get(),
                "responseHeadersReceived" to trace.responseHeadersReceived.get(), "responseReceived" to responseReceived,
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started, "timedOut" to failure.isTimeoutFailure()))
            throw CastSessionTransportException(
                failure, trace.requestHeadersSent.get(), trace.responseHeadersReceived.get(),
                failure.isTimeoutFailure(), trace.castAttemptId, trace.clientRequestId, trace.serverRequestId)
        }
        // On the authentication route only timeouts are wrapped; other transport failures are
        // logged and rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = failure.isTimeoutFailure()
            diagnostics.record("Authentication", if (timedOut) "TimedOut" else "TransportFailed", mapOf(
                "responseReceived" to responseReceived, "errorCategory" to failure::class.java.simpleName,
                "elapsedRequestMs" to SystemClock.elapsedRealtime() - started))
            if (timedOut) throw AuthenticationTimeoutException(failure)
        }
        throw failure
    } catch (expected: ApiException) {
        // A pending cast preparation (202 with cast_preparation_pending) keeps its prepared state,
        // so only other API errors on traced requests schedule cleanup.
        if (!(expected.status == 202 && expected.code == "cast_preparation_pending")) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(),
                    "response_processing_failed")
            }
        }
        throw expected
    } catch (failure: Exception) {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(),
                "response_processing_failed")
        }
        throw failure
    }
}
