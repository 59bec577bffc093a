/*
 * Runs one prepared OkHttp request and decodes its body as SavedMoments, or turns the outcome into
 * a typed exception. Along the way it records diagnostics for authentication requests, for the
 * first protected request and for cast-related requests. It updates session state held on the api
 * object: a one-shot first-request flag, the last authentication failure, session clearing, and
 * the activity lease. A request tagged with CastRequestTrace gets cleanup of undelivered cast work
 * scheduled on every failure path except a pending cast preparation reply.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import okhttp3.Request

internal suspend fun CoroutineScope.executeSavedMoments(
    api: AuthenticatedServerApi,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): SavedMoments {
    // Every diagnostic's elapsedRequestMs is measured from this monotonic start.
    val started = SystemClock.elapsedRealtime()
    // The && short-circuit means the shared flag is consumed only by a non-authentication request
    // that carries an Authorization header. compareAndSet lets exactly one such request, across
    // callers, log FirstProtectedRequest.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        api.firstProtectedRequestPending.compareAndSet(true, false)
    // With a null responseTimeoutMillis the shared api.client is used unchanged.
    val boundedClient = responseTimeoutMillis?.let { timeout ->
        responseBoundClient(api.client, timeout)
    } ?: api.client
    val call = boundedClient.newCall(request)
    // For authentication requests, the whole-call timeout is replaced with
    // api.authenticationTimeoutMillis before the call runs.
    if (authenticationRoute) {
        call.timeout().timeout(
            api.authenticationTimeoutMillis,
            TimeUnit.MILLISECONDS,
        )
    }
    // This flag is set inside the response callback, so the transport-failure handlers can report
    // whether a response had already arrived when the failure happened.
    val responseReceived = Ref.BooleanRef()
    return try {
        call.awaitCancellable(
            ResponseCancelledCleanup(request, api),
        ) { response ->
            responseReceived.element = true
            // The body is read to at most 256 * 1024 = 262144 bytes. A missing body goes through
            // readBounded as null.
            val rawBody = response.body?.byteStream().readBounded(256 * 1024)
            // A 202 on a cast-traced request is not treated as done. It takes the error path and
            // is thrown as ApiException, which the ApiException handler recognises by status 202
            // and code cast_preparation_pending.
            val castAttemptPending = response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
            // The error body is decoded only for failures and pending casts. An undecodable body
            // falls back to a default ErrorResponse, so apiError is non-null on exactly the path
            // that later uses requireNotNull.
            val apiError = if (response.isSuccessful && !castAttemptPending) {
                null
            } else {
                runCatching {
                    responseJson.decodeFromString(ErrorResponse.serializer(), rawBody.decodeToString())
                }.getOrDefault(ErrorResponse())
            }
            // Every authentication response is logged here, successful or not, before its status
            // is acted on.
            if (authenticationRoute) {
                api.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to rawBody.size,
                        "code" to (apiError?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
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
                        "code" to (apiError?.code ?: "success"),
                        "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    ),
                )
            }
            val castTrace = request.tag(CastRequestTrace::class.java)
            // A cast response is logged when either the request trace or the diagnostics object
            // holds a non-blank cast attempt id. With Kotlin map plus, the keys added here
            // override any same-named keys in the evidence details.
            if (!authenticationRoute && (!castTrace?.castAttemptId.isNullOrBlank() || api.diagnostics.castAttemptId.isNotBlank())) {
                api.diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() +
                        mapOf(
                            "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                            "method" to request.method,
                            "status" to response.code,
                            "code" to (apiError?.code ?: "success"),
                            "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                            "serverRequestId" to (
                                response.header("X-Obscured-Request-ID")
                                    ?: castTrace?.serverRequestId.orEmpty()
                                ),
                        ),
                )
            }
            if (!response.isSuccessful || castAttemptPending) {
                val error = requireNotNull(apiError)
                // A 401 on a protected route appends the error code to lastAuthenticationFailure,
                // clears the session and signals expiry instead of a plain ApiException.
                if (response.code == 401 && !authenticationRoute) {
                    api.lastAuthenticationFailure = api.lastAuthenticationFailure + mapOf("code" to error.code)
                    api.clearSession()
                    throw AuthenticationExpiredException()
                }
                // Server error codes are translated into failure reasons. For example,
                // rate_limited becomes RateLimited, and any unrecognised code becomes
                // RequestRejected.
                if (authenticationRoute) {
                    api.diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf("reason" to when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "invalid_request" -> "InvalidRequest"
                            "rate_limited" -> "RateLimited"
                            "authentication_timeout" -> "TimedOut"
                            "server_locked" -> "Locked"
                            "session_unavailable", "server_unavailable" -> "Unavailable"
                            else -> "RequestRejected"
                        }, "status" to response.code, "code" to error.code),
                    )
                }
                throw ApiException(response.code, error.code, error.error)
            }
            // The activity lease is refreshed only after a successful authenticated request
            // outside the authentication route.
            if (!authenticationRoute && request.header("Authorization") != null) {
                api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // On a protected route, a parse failure is rethrown as is. On the authentication route
            // it is logged with sanitised details, the session is cleared and the failure is
            // wrapped in AuthenticationResponseParseException.
            runCatching {
                responseJson.decodeFromString(SavedMoments.serializer(), rawBody.decodeToString())
            }.getOrElse { parseFailure ->
                if (!authenticationRoute) throw parseFailure
                api.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(parseFailure, rawBody.decodeToString()) +
                        mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to rawBody.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to api.endpoint.productVersion,
                            "serverBuild" to api.endpoint.buildCommit,
                            "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                        ),
                )
                // Clearing here means no session state is left after an authentication reply that
                // could not be read.
                api.clearSession()
                throw AuthenticationResponseParseException(parseFailure)
            }
        }
    } catch (error: CancellationException) {
        // On coroutine cancellation a traced cast request schedules cleanup tagged
        // response_cancelled and is logged. The same CancellationException is then rethrown so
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
        throw error
    } catch (error: IOException) {
        // An explicitly cancelled call surfaces as an IOException. When the call was cancelled, no
        // timeout was involved and a cast trace is present, the failure is converted to a
        // CancellationException with the IOException as its cause. Without a trace, it falls
        // through to the handling below.
        if (call.isCanceled() && !error.isTimeoutFailure()) {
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
                throw CancellationException("HTTP call cancelled").apply { initCause(error) }
            }
        }
        // Any remaining transport failure on a traced request becomes
        // CastSessionTransportException. That exception carries the header-progress flags, a
        // timeout flag and the trace ids, so the authentication branch below is never reached for
        // such requests.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_body_transport_failed")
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
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                    "timedOut" to error.isTimeoutFailure(),
                ),
            )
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
        // For authentication requests, a timeout becomes AuthenticationTimeoutException. Any other
        // transport failure is logged as TransportFailed and rethrown unchanged.
        if (authenticationRoute) {
            val timedOut = error.isTimeoutFailure()
            api.diagnostics.record(
                "Authentication",
                if (timedOut) "TimedOut" else "TransportFailed",
                mapOf(
                    "responseReceived" to responseReceived.element,
                    "errorCategory" to error.javaClass.simpleName,
                    "elapsedRequestMs" to (SystemClock.elapsedRealtime() - started),
                ),
            )
            if (timedOut) throw AuthenticationTimeoutException(error)
        }
        throw error
    } catch (error: ApiException) {
        // Every ApiException schedules cast cleanup except the 202 cast_preparation_pending reply.
        // That reply leaves the traced attempt without cleanup.
        if (
            error.status != 202 ||
            error.code != "cast_preparation_pending"
        ) {
            request.tag(CastRequestTrace::class.java)?.let { trace ->
                api.scheduleUndeliveredCastCleanup(
                    trace,
                    request.header("Authorization").orEmpty(),
                    "response_processing_failed",
                )
            }
        }
        throw error
    } catch (error: Exception) {
        // Any other exception, such as a SavedMoments parse failure on a protected route,
        // schedules cleanup tagged response_processing_failed for a traced request and is then
        // rethrown.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_processing_failed",
            )
        }
        throw error
    }
}
