/*
 * Runs one HTTP call and turns its body into CastSettings, throwing typed exceptions for error
 * responses, transport failures and cancellation. The response handler reads the body once into a
 * byte array, decodes an ErrorResponse for any non-success or traced 202 reply, writes diagnostics
 * for authentication, first-protected and cast requests, and then either decodes CastSettings or
 * throws. A recoverCatching stage sorts every failure by type, schedules cleanup for requests
 * tagged with a CastRequestTrace, and rethrows. It uses shared state on AuthenticatedServerApi:
 * the first-protected flag, the session activity lease, lastAuthenticationFailure and the session
 * that clearSession drops.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/**
 * authenticationRoute switches on the authentication timeout, the authentication diagnostics and
 * the typed authentication exceptions; when it is false, raw parse and transport errors propagate.
 * responseTimeoutMillis, when non-null, routes the call through a client built by
 * responseBoundClient instead of the shared client.
 */
internal suspend fun AuthenticatedServerApi.castSettingsRequest(
    scope: CoroutineScope,
    authenticationRoute: Boolean,
    request: Request,
    responseTimeoutMillis: Long?,
): CastSettings {
    val requestStartedElapsedMs = SystemClock.elapsedRealtime()
    // The && chain short-circuits, so the shared flag is consumed only by a non-authentication
    // request carrying an Authorization header. compareAndSet(true, false) lets exactly one such
    // call see true, even when calls run concurrently.
    val firstProtectedRequest = !authenticationRoute &&
        request.header("Authorization") != null &&
        firstProtectedRequestPending.compareAndSet(true, false)
    val boundedClient = responseTimeoutMillis?.let { timeoutMs ->
        responseBoundClient(client, timeoutMs)
    }
    // With a null timeout the shared client is used unchanged.
    val requestClient = boundedClient ?: client
    val call = requestClient.newCall(request)
    if (authenticationRoute) {
        // This whole-call timeout is applied on top of any client-level bound, so an
        // authentication request can be limited by both.
        call.timeout().timeout(authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // Set once the response handler starts. Transport diagnostics use it to tell a failure after
    // the response arrived, such as while reading the body, from one before it.
    var responseReceived = false
    return runCatching {
        call.awaitCancellable(
            {
                // This first lambda schedules cleanup with reason response_cancelled for a traced
                // cast request; awaitCancellable decides when it runs.
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                }
            },
        ) { response: Response ->
            responseReceived = true
            // The body is read exactly once, with 262144 as the bound. Every later decode and
            // bodyLength value uses this array.
            val bytes = response.body?.byteStream().readBounded(262144)
            val route = request.url.encodedPath
            // A 202 on a traced cast request is handled as an error response, not as success.
            val castPreparationPending = response.code == 202 &&
                request.tag(CastRequestTrace::class.java) != null
            val error = if (response.isSuccessful && !castPreparationPending) {
                null
            } else {
                runCatching {
                    responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
                }.getOrElse { ErrorResponse() }
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to response.header("Content-Type").orEmpty(),
                        "bodyLength" to bytes.size,
                        "code" to (error?.code ?: "success"),
                        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                    ),
                )
            }
            if (firstProtectedRequest) {
                diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to route,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                    ),
                )
            }
            val castTrace = request.tag(CastRequestTrace::class.java)
            // Cast diagnostics are written when either the request's trace or the diagnostics
            // object has a non-blank castAttemptId.
            if (!authenticationRoute &&
                (castTrace?.castAttemptId?.isNotBlank() == true ||
                    diagnostics.castAttemptId.isNotBlank())
            ) {
                // The evidence tag is read from response.request, the request OkHttp finally sent,
                // not from the request passed in.
                val evidence = response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty()
                diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    evidence + mapOf(
                        "requestPath" to diagnosticRequestPath(route),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to (error?.code ?: "success"),
                        "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                        "serverRequestId" to (
                            response.header("X-Obscured-Request-ID")
                                ?: castTrace?.serverRequestId.orEmpty()
                            ),
                    ),
                )
            }
            if (response.isSuccessful && !castPreparationPending) {
                // Only authenticated, non-authentication requests refresh the activity lease.
                if (!authenticationRoute && request.header("Authorization") != null) {
                    sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
                }
                // The decoded CastSettings becomes the lambda's result, and so the function's
                // return value.
                return@awaitCancellable runCatching {
                    responseJson.decodeFromString<CastSettings>(bytes.decodeToString())
                }.getOrElse { failure ->
                    if (!authenticationRoute) throw failure
                    val details = safeResponseParseDetails(failure, bytes.decodeToString())
                    diagnostics.record(
                        "Authentication",
                        "ResponseParseFailed",
                        details + mapOf(
                            "responseReceived" to true,
                            "status" to response.code,
                            "bodyLength" to bytes.size,
                            "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                            "schemaVersion" to "auth-session-v1",
                            "clientVersion" to "0.38.1-poc42a",
                            "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                            "serverVersion" to endpoint.productVersion,
                            "serverBuild" to endpoint.buildCommit,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                        ),
                    )
                    // The session is cleared before throwing, so callers that catch
                    // AuthenticationResponseParseException already see no session.
                    clearSession()
                    throw AuthenticationResponseParseException(failure)
                }
            }
            requireNotNull(error)
            // A 401 on an authentication route is not treated as expiry; it falls through to the
            // Failed record below, for example as InvalidCredentials.
            if (response.code == 401 && !authenticationRoute) {
                // The map merge overwrites any earlier code entry while keeping the other keys.
                lastAuthenticationFailure = lastAuthenticationFailure + mapOf("code" to error.code)
                clearSession()
                throw AuthenticationExpiredException()
            }
            if (authenticationRoute) {
                diagnostics.record(
                    "Authentication",
                    "Failed",
                    mapOf(
                        "reason" to when (error.code) {
                            "invalid_credentials" -> "InvalidCredentials"
                            "invalid_request" -> "InvalidRequest"
                            "server_locked" -> "Locked"
                            "rate_limited" -> "RateLimited"
                            "authentication_timeout" -> "TimedOut"
                            "session_unavailable", "server_unavailable" -> "Unavailable"
                            else -> "RequestRejected"
                        },
                        "status" to response.code,
                        "code" to error.code,
                    ),
                )
            }
            // A traced 202 also ends here, as ApiException(202, code, …), and the ApiException
            // branch below handles it.
            throw ApiException(response.code, error.code, error.error)
        }
    }.recoverCatching {
        // Every branch rethrows, so this stage exists only for side effects. recoverCatching
        // captures those rethrows as a failed Result, and getOrThrow at the end throws them to the
        // caller.
        when (it) {
            is CancellationException -> {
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
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                        ),
                    )
                }
                throw it
            }

            is IOException -> {
                // When the call was cancelled for a reason other than a timeout and the request is
                // traced, the IOException is turned into a CancellationException. An untraced
                // request skips this and takes the normal transport path.
                if (call.isCanceled() && !it.isTimeoutFailure()) {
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
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                            ),
                        )
                        throw CancellationException("HTTP call cancelled").initCause(it)
                    }
                }
                // Any other transport failure on a traced request becomes a
                // CastSessionTransportException, so the code below never sees a traced request.
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_body_transport_failed",
                    )
                    diagnostics.recordException(
                        "CastingSession",
                        "CastPreparationTransportFailed",
                        it,
                        mapOf(
                            "castAttemptId" to trace.castAttemptId,
                            "clientRequestId" to trace.clientRequestId,
                            "serverRequestId" to trace.serverRequestId,
                            "requestHeadersSent" to trace.requestHeadersSent.get(),
                            "responseHeadersReceived" to trace.responseHeadersReceived.get(),
                            "responseReceived" to responseReceived,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                            "timedOut" to it.isTimeoutFailure(),
                        ),
                    )
                    throw CastSessionTransportException(
                        cause = it,
                        requestHeadersSent = trace.requestHeadersSent.get(),
                        responseHeadersReceived = trace.responseHeadersReceived.get(),
                        timedOut = it.isTimeoutFailure(),
                        castAttemptId = trace.castAttemptId,
                        clientRequestId = trace.clientRequestId,
                        serverRequestId = trace.serverRequestId,
                    )
                }
                // Non-authentication requests rethrow the IOException unchanged.
                if (!authenticationRoute) throw it
                val timedOut = it.isTimeoutFailure()
                diagnostics.record(
                    "Authentication",
                    if (timedOut) "TimedOut" else "TransportFailed",
                    mapOf(
                        "responseReceived" to responseReceived,
                        "errorCategory" to it.javaClass.simpleName,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - requestStartedElapsedMs,
                    ),
                )
                // Timeouts get their own exception type; other authentication transport failures
                // keep the original IOException.
                if (timedOut) {
                    throw AuthenticationTimeoutException(it)
                }
                throw it
            }

            is ApiException -> {
                // Only a 202 carrying cast_preparation_pending skips cleanup. Any other
                // ApiException on a traced request schedules response_processing_failed cleanup.
                if (it.status != 202 || it.code != "cast_preparation_pending") {
                    request.tag(CastRequestTrace::class.java)?.let { trace ->
                        scheduleUndeliveredCastCleanup(
                            trace,
                            request.header("Authorization").orEmpty(),
                            "response_processing_failed",
                        )
                    }
                }
                throw it
            }

            is Exception -> {
                // This also covers decode failures and the session exceptions thrown inside the
                // handler.
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_processing_failed",
                    )
                }
                throw it
            }

            else -> throw it
        }
    }.getOrThrow()
}
