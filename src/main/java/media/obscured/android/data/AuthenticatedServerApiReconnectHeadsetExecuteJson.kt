/*
 * Runs one OkHttp call against an authenticated server API and returns the JSON body decoded as T,
 * or throws a typed exception. The body is read with a size cap. A failed response, or a 202 on a
 * cast request, is decoded into an ErrorResponse. Diagnostics are recorded for authentication
 * routes, for the first protected request and for cast traffic. The outer getOrElse sorts
 * failures: cast requests schedule cleanup of undelivered cast work, authentication timeouts get
 * their own exception, and a 401 clears the session. Shared server state touched here includes
 * firstProtectedRequestPending, lastAuthenticationFailure, the session and the activity lease.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.Request

/**
 * T is reified because the body calls decodeFromString<T>. When authenticationRoute is true, an
 * overall call timeout applies and failures are reported as authentication events. When
 * responseTimeoutMillis is given, the request uses a client derived from server.client.
 */
internal suspend inline fun <reified T> reconnectHeadsetExecuteJson(
        authenticationRoute: Boolean = false,
        request: Request,
        server: AuthenticatedServerApi,
        responseTimeoutMillis: Long? = null)
: T {
    // This single start time feeds every elapsedRequestMs value below, on both the success path
    // and the failure path.
    val authenticationStarted = SystemClock.elapsedRealtime()
    // The checks short-circuit, so the flag is only consumed by a non-authentication request that
    // carries an Authorization header. compareAndSet lets exactly one such request, across
    // concurrent callers, log FirstProtectedRequest.
    val firstProtectedRequest = !authenticationRoute && request.header("Authorization") != null && server.firstProtectedRequestPending.compareAndSet(true, false)
    val requestClient = responseTimeoutMillis?.let { responseBoundClient(server.client, it) } ?: server.client
    val call = requestClient.newCall(request)
    if (authenticationRoute) {
        // The timeout covers the whole call, not a single phase. It is set only for authentication
        // requests.
        call.timeout().timeout(server.authenticationTimeoutMillis, TimeUnit.MILLISECONDS)
    }
    // This is set once the response handler starts. Transport failures read it to tell whether
    // headers arrived before the body read failed.
    var responseReceived = false
    // runCatching also captures the exceptions thrown inside the handler below, such as
    // ApiException. They reach the outer getOrElse and its cleanup logic.
    return runCatching {
        // The first lambda builds and invokes a ReconnectHeadsetCancelAction for this request and
        // server. The second lambda handles the response.
        call.awaitCancellable(
            {
                ReconnectHeadsetCancelAction(
                    request,
                    server
                )()
            },
        ) { response ->
            responseReceived = true
            // At most 262144 bytes are read into a byte array. A missing body is passed to
            // readBounded as null.
            val text = response.body?.byteStream().readBounded(262144)
            // A 202 on a cast request means preparation is still pending and is handled like an error response.
            val castPreparationPending = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
            // error is non-null exactly when the response failed or a cast preparation is pending.
            // The requireNotNull further down relies on this.
            val error = if (response.isSuccessful && !castPreparationPending) {
                null
            } else {
                val body = text.decodeToString()
                // An unparseable error body falls back to a default ErrorResponse, so the failure
                // path still throws ApiException instead of a parse error.
                runCatching { responseJson.decodeFromString<ErrorResponse>(body) }.getOrElse { ErrorResponse() }
            }
            val responseCode = error?.code ?: "success"
            if (authenticationRoute) {
                server.diagnostics.record(
                    "Authentication",
                    "Response",
                    mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "contentType" to (response.header("Content-Type") ?: ""),
                        "bodyLength" to text.size,
                        "code" to responseCode,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                    )
                )
            }
            // This runs only for the single request that won the compareAndSet above.
            if (firstProtectedRequest) {
                server.diagnostics.record(
                    "Authentication",
                    "FirstProtectedRequest",
                    mapOf(
                        "path" to request.url.encodedPath,
                        "status" to response.code,
                        "code" to responseCode,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                    )
                )
            }
            val castTrace = request.tag(CastRequestTrace::class.java)
            // Cast diagnostics are written when the request's own trace has an attempt id, or when
            // diagnostics has an active cast attempt id.
            if (!authenticationRoute && (castTrace?.castAttemptId?.isNotBlank() == true || server.diagnostics.castAttemptId.isNotBlank())) {
                // response.request is the request OkHttp actually sent, so evidence is read from
                // that request, not from the original one.
                val networkEvidence = response.request.tag(CastRequestEvidence::class.java)
                val evidence = networkEvidence?.details.orEmpty()
                server.diagnostics.record(
                    "CastingSession",
                    "ApiApplicationResponse",
                    evidence + mapOf(
                        "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                        "method" to request.method,
                        "status" to response.code,
                        "code" to responseCode,
                        "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
                        "serverRequestId" to (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId.orEmpty())
                    )
                )
            }
            // This is the same condition that made error non-null, so requireNotNull cannot throw
            // here.
            if (!response.isSuccessful || castPreparationPending) {
                val failure = requireNotNull(error)
                // A 401 on a non-authentication route records the code into
                // lastAuthenticationFailure, replacing any earlier "code" entry. It then clears
                // the session and throws AuthenticationExpiredException instead of ApiException.
                if (response.code == 401 && !authenticationRoute) {
                    server.lastAuthenticationFailure = server.lastAuthenticationFailure + mapOf(
                        "code" to failure.code
                    )
                    server.clearSession()
                    throw AuthenticationExpiredException()
                }
                // Server codes are mapped to reason labels. For example, "rate_limited" becomes
                // RateLimited, and any unlisted code becomes RequestRejected.
                if (authenticationRoute) {
                    server.diagnostics.record(
                        "Authentication",
                        "Failed",
                        mapOf(
                            "reason" to when (failure.code) {
                                "invalid_credentials" -> "InvalidCredentials"
                                "rate_limited" -> "RateLimited"
                                "authentication_timeout" -> "TimedOut"
                                "session_unavailable", "server_unavailable" -> "Unavailable"
                                "invalid_request" -> "InvalidRequest"
                                "server_locked" -> "Locked"
                                else -> "RequestRejected"
                            },
                            "status" to response.code,
                            "code" to failure.code
                        )
                    )
                }
                // A cast request answered with 202 and code "cast_preparation_pending" becomes
                // ApiException(202, "cast_preparation_pending", …). The outer Exception branch
                // recognises that case and skips cast cleanup.
                throw ApiException(response.code, failure.code, failure.error)
            }
            // The activity lease is renewed only after a successful, authenticated,
            // non-authentication response.
            if (!authenticationRoute && request.header("Authorization") != null) {
                server.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
            }
            // On a non-authentication route a decode failure is rethrown unchanged. On an
            // authentication route it is recorded, the session is cleared, and the failure is
            // wrapped.
            runCatching { responseJson.decodeFromString<T>(text.decodeToString()) }.getOrElse { parseFailure ->
                if (!authenticationRoute) throw parseFailure
                server.diagnostics.record(
                    "Authentication",
                    "ResponseParseFailed",
                    safeResponseParseDetails(parseFailure, text.decodeToString()) + mapOf(
                        "responseReceived" to true,
                        "status" to response.code,
                        "bodyLength" to text.size,
                        "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                        "schemaVersion" to "auth-session-v1",
                        "clientVersion" to "0.38.1-poc42a",
                        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                        "serverVersion" to server.endpoint.productVersion,
                        "serverBuild" to server.endpoint.buildCommit,
                        "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                    )
                )
                server.clearSession()
                throw AuthenticationResponseParseException(parseFailure)
            }
        }
    }.getOrElse { failure ->
        when (failure) {
            is CancellationException -> {
                // On the JVM, coroutine cancellation is this exception type, so this branch
                // handles coroutine cancellation. Cast requests schedule cleanup tagged
                // "response_cancelled" before the exception is rethrown.
                request.tag(CastRequestTrace::class.java)?.let {
                    server.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
                    server.diagnostics.record(
                        "CastingSession",
                        "CastSessionRequestCancelled",
                        mapOf(
                            "castAttemptId" to it.castAttemptId,
                            "clientRequestId" to it.clientRequestId,
                            "serverRequestId" to it.serverRequestId,
                            "requestHeadersSent" to it.requestHeadersSent.get(),
                            "responseHeadersReceived" to it.responseHeadersReceived.get(),
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                        )
                    )
                }
                // Rethrowing keeps cancellation propagating to the caller's coroutine.
                throw failure
            }
            is IOException -> {
                val castPreparationTrace = request.tag(CastRequestTrace::class.java)
                // A cancelled call that did not time out counts as cancellation, but only for cast
                // requests. Those are converted to CancellationException with the IOException as
                // cause. Other requests fall through to the checks below.
                if (call.isCanceled() && !failure.isTimeoutFailure()) {
                    castPreparationTrace?.let {
                        server.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
                        server.diagnostics.record(
                            "CastingSession",
                            "CastSessionRequestCancelled",
                            mapOf(
                                "castAttemptId" to it.castAttemptId,
                                "clientRequestId" to it.clientRequestId,
                                "serverRequestId" to it.serverRequestId,
                                "requestHeadersSent" to it.requestHeadersSent.get(),
                                "responseHeadersReceived" to it.responseHeadersReceived.get(),
                                "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                            )
                        )
                        throw CancellationException("HTTP call cancelled").apply { initCause(failure) }
                    }
                }
                // Any remaining IOException on a cast request schedules cleanup tagged
                // "response_body_transport_failed". It is then rethrown as
                // CastSessionTransportException carrying the trace's header flags.
                castPreparationTrace?.let {
                    server.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_body_transport_failed")
                    server.diagnostics.recordException(
                        "CastingSession",
                        "CastPreparationTransportFailed",
                        failure,
                        mapOf(
                            "castAttemptId" to it.castAttemptId,
                            "clientRequestId" to it.clientRequestId,
                            "serverRequestId" to it.serverRequestId,
                            "requestHeadersSent" to it.requestHeadersSent.get(),
                            "responseHeadersReceived" to it.responseHeadersReceived.get(),
                            "responseReceived" to responseReceived,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted,
                            "timedOut" to failure.isTimeoutFailure()
                        )
                    )
                    throw CastSessionTransportException(
                        cause = failure,
                        requestHeadersSent = it.requestHeadersSent.get(),
                        responseHeadersReceived = it.responseHeadersReceived.get(),
                        timedOut = failure.isTimeoutFailure(),
                        castAttemptId = it.castAttemptId,
                        clientRequestId = it.clientRequestId,
                        serverRequestId = it.serverRequestId
                    )
                }
                // Authentication transport failures are logged as either TimedOut or
                // TransportFailed. Only the timeout case is wrapped in
                // AuthenticationTimeoutException.
                if (authenticationRoute) {
                    val timedOutAuthentication = failure.isTimeoutFailure()
                    server.diagnostics.record(
                        "Authentication",
                        if (timedOutAuthentication) "TimedOut" else "TransportFailed",
                        mapOf(
                            "responseReceived" to responseReceived,
                            "errorCategory" to failure.javaClass.simpleName,
                            "elapsedRequestMs" to SystemClock.elapsedRealtime() - authenticationStarted
                        )
                    )
                    if (timedOutAuthentication) {
                        throw AuthenticationTimeoutException(failure)
                    }
                }
                // Non-cast IOExceptions that were not authentication timeouts reach the caller
                // unchanged.
                throw failure
            }
            is Exception -> {
                // Handler exceptions, including ApiException and AuthenticationExpiredException,
                // schedule cast cleanup tagged "response_processing_failed". The
                // pending-preparation ApiException is the one case that skips cleanup.
                if (!(failure is ApiException
                        && failure.status == 202
                        && failure.code == "cast_preparation_pending")) {
                    request.tag(CastRequestTrace::class.java)?.let {
                        server.scheduleUndeliveredCastCleanup(
                            it,
                            request.header("Authorization").orEmpty(),
                            "response_processing_failed"
                        )
                    }
                }
                throw failure
            }
            else -> throw failure
        }
    }
}
