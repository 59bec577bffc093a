/*
 * Turns an OkHttp Response into a PlaybackCheckpoint or an exception, and is used as the response
 * callback of the checkpoint request function. The body is read once with a bounded read. An error
 * payload is decoded for non-success responses and for cast 202s, and both the body and the
 * payload are reused by the diagnostics and the final outcome. Diagnostics are recorded in a fixed
 * order before the outcome is decided: authentication response, then first protected request, then
 * cast application response. A successful response parses the checkpoint. Failures clear the
 * session on a protected 401 or an unparsable authentication response, and every failure ends in a
 * typed exception.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

/**
 * Processes the response of a checkpoint playback request: records authentication and casting
 * diagnostics, parses the bounded body or the error payload, and maps failures to exceptions.
 */
internal class CheckpointPlaybackResponseHandler(
    private val responseReceived: Ref.BooleanRef,
    private val request: Request,
    private val scope: CoroutineScope,
    private val authenticationRoute: Boolean,
    private val api: AuthenticatedServerApi,
    private val startedAt: Long,
    private val firstProtectedRequest: Boolean,
) : (Response) -> PlaybackCheckpoint {
  override fun invoke(response: Response): PlaybackCheckpoint {
    // This is set before the body is read, so the caller's IOException branch reports a received
    // response even when the read below fails.
    responseReceived.element = true
    // The read stops at 262144 bytes, and this byte array serves every later decode and bodyLength
    // value.
    val body = response.body?.byteStream().readBounded(262144)
    // A 202 on a cast request means preparation is still pending and is handled as an error payload.
    val castPreparationPending =
        response.code == 202 && request.tag<CastRequestTrace>() != null
    // An unparsable or empty error body becomes a default ErrorResponse rather than failing.
    // errorPayload is null exactly on the success path, and the "success" fallbacks in the
    // diagnostics below rely on that.
    val errorPayload =
        if (response.isSuccessful && !castPreparationPending) {
          null
        } else {
          runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }
              .getOrDefault(ErrorResponse())
        }
    if (authenticationRoute) {
      api.diagnostics.record(
          "Authentication",
          "Response",
          mapOf(
              "responseReceived" to true,
              "status" to response.code,
              "contentType" to (response.header("Content-Type") ?: ""),
              "bodyLength" to body.size,
              "code" to (errorPayload?.code ?: "success"),
              "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
              "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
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
              "code" to (errorPayload?.code ?: "success"),
              "elapsedRequestMs" to SystemClock.elapsedRealtime() - startedAt,
          ),
      )
    }
    val castTrace = request.tag<CastRequestTrace>()
    val propagatedCastAttemptId = castTrace?.castAttemptId
    // Cast diagnostics apply only to non-authentication requests, and only when either the trace
    // carries a non-blank attempt id or the diagnostics already hold one.
    if (
        !authenticationRoute &&
            (
                !propagatedCastAttemptId.isNullOrBlank() ||
                    api.diagnostics.castAttemptId.isNotBlank()
            )
    ) {
      api.diagnostics.record(
          "CastingSession",
          "ApiApplicationResponse",
          (response.request.tag<CastRequestEvidence>()?.details ?: emptyMap()) +
              mapOf(
                  "requestPath" to diagnosticRequestPath(request.url.encodedPath),
                  "method" to request.method,
                  "status" to response.code,
                  "code" to (errorPayload?.code ?: "success"),
                  "clientRequestId" to (castTrace?.clientRequestId ?: ""),
                  "serverRequestId" to
                      (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId ?: ""),
              ),
      )
    }
    if (response.isSuccessful && !castPreparationPending) {
      // Only authenticated successes on protected routes renew the session activity lease, stamped
      // with the time of processing.
      if (!authenticationRoute && request.header("Authorization") != null) {
        api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
      }
      return runCatching {
            responseJson.decodeFromString(PlaybackCheckpoint.serializer(), body.decodeToString())
          }
          .getOrElse {
            // On an authentication route, a parse failure clears the session and raises a
            // dedicated exception. On other routes the decoding error is rethrown, and the
            // caller's generic catch schedules cast cleanup for it.
            if (authenticationRoute) {
              api.diagnostics.record(
                  "Authentication",
                  "ResponseParseFailed",
                  safeResponseParseDetails(it, body.decodeToString()) +
                      mapOf(
                          "responseReceived" to true,
                          "status" to response.code,
                          "bodyLength" to body.size,
                          "requestId" to (response.header("X-Obscured-Request-ID") ?: ""),
                          "schemaVersion" to "auth-session-v1",
                          "clientVersion" to "0.38.1-poc42a",
                          "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                          "serverVersion" to api.endpoint.productVersion,
                          "serverBuild" to api.endpoint.buildCommit,
                          "elapsedRequestMs" to
                              SystemClock.elapsedRealtime() - startedAt,
                      ),
              )
              api.clearSession()
              throw AuthenticationResponseParseException(it)
            }
            throw it
          }
    }
    // errorPayload is never null here, because every response that reaches this point took the
    // error-payload branch above.
    val error = requireNotNull(errorPayload)
    // A 401 on an authentication route does not expire the session. It falls through to the reason
    // mapping below.
    if (response.code == 401 && !authenticationRoute) {
      api.lastAuthenticationFailure += mapOf("code" to error.code)
      api.clearSession()
      throw AuthenticationExpiredException()
    }
    if (authenticationRoute) {
      // For example, the code "session_unavailable" maps to Unavailable, and any unlisted code
      // maps to RequestRejected.
      val reason = when (error.code) {
        "invalid_credentials" -> "InvalidCredentials"
        "rate_limited" -> "RateLimited"
        "authentication_timeout" -> "TimedOut"
        "server_locked" -> "Locked"
        "server_unavailable", "session_unavailable" -> "Unavailable"
        "invalid_request" -> "InvalidRequest"
        else -> "RequestRejected"
      }
      api.diagnostics.record(
          "Authentication",
          "Failed",
          mapOf(
              "reason" to reason,
              "status" to response.code,
              "code" to error.code,
          ),
      )
    }
    // All remaining failures end here, including a pending cast 202. The caller skips cleanup for
    // that case only when its code is cast_preparation_pending.
    throw ApiException(response.code, error.code, error.error)
  }
}
