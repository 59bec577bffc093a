/*
 * Turns an HTTP response into a PlaybackCreated or throws, recording diagnostics on the way. It
 * sets the shared responseReceived flag, reads at most 262144 body bytes, and decodes an
 * ErrorResponse when the response is unsuccessful or is a 202 to a cast-tagged request.
 * Diagnostics for authentication routes, first protected requests and cast traffic are recorded
 * before the success or failure branch runs. A 401 outside authentication clears the session;
 * other failures surface as ApiException.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response

internal class PlaybackResponseHandler(
  private val responseReceived: Ref.BooleanRef,
  private val request: Request,
  private val scope: CoroutineScope,
  private val authenticationRoute: Boolean,
  private val api: AuthenticatedServerApi,
  private val started: Long,
  private val firstProtectedRequest: Boolean,
) : (Response) -> PlaybackCreated {
  override fun invoke(response: Response): PlaybackCreated {
    // Set before any parsing, so the flag is true even when this method later throws.
    responseReceived.element = true
    val bytes = response
      .body
      ?.byteStream()
      .readBounded(262144)
    // A 202 answer to a cast request is treated as an error response.
    val pendingCast = response.code == 202 &&
      request.tag(CastRequestTrace::class.java) != null
    // error stays null on the success path; an error body that fails to decode becomes a default
    // ErrorResponse instead of an exception.
    val error = bytes.takeUnless { response.isSuccessful && !pendingCast }
      ?.decodeToString()
      ?.let { payload ->
        runCatching { responseJson.decodeFromString<ErrorResponse>(payload) }
      }
      ?.getOrElse { ErrorResponse() }
    if (authenticationRoute) {
      api.diagnostics.record(
        "Authentication",
        "Response",
        mapOf(
          "responseReceived" to true,
          "status" to response.code,
          "contentType" to response.header("Content-Type").orEmpty(),
          "bodyLength" to bytes.size,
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
    val castTrace = request.tag(CastRequestTrace::class.java)
    // A null trace makes isNullOrBlank true, so cast diagnostics then depend only on the global
    // castAttemptId; authentication routes never log here.
    if (
      !authenticationRoute &&
      (
        !castTrace?.castAttemptId.isNullOrBlank() ||
          api.diagnostics.castAttemptId.isNotBlank()
        )
    ) {
      // Evidence details come first, so the fixed keys added after them replace any details entry
      // of the same name.
      api.diagnostics.record(
        "CastingSession",
        "ApiApplicationResponse",
        response.request.tag(CastRequestEvidence::class.java)?.details.orEmpty() +
          mapOf(
            "requestPath" to diagnosticRequestPath(request.url.encodedPath),
            "method" to request.method,
            "status" to response.code,
            "code" to (error?.code ?: "success"),
            "clientRequestId" to castTrace?.clientRequestId.orEmpty(),
            "serverRequestId" to
              (response.header("X-Obscured-Request-ID") ?: castTrace?.serverRequestId).orEmpty(),
          ),
      )
    }
    if (response.isSuccessful && !pendingCast) {
      // Only authenticated calls outside the authentication route extend the session activity
      // lease.
      if (!authenticationRoute && request.header("Authorization") != null) {
        api.sessionActivityLease.recordAuthenticatedActivity(
          SystemClock.elapsedRealtime(),
        )
      }
      // A body that fails to decode rethrows the original error, except on authentication routes,
      // where it is logged, the session cleared and the error wrapped.
      return runCatching {
        responseJson.decodeFromString<PlaybackCreated>(bytes.decodeToString())
      }
        .getOrElse { throwable ->
          if (authenticationRoute) {
            api.diagnostics.record(
              "Authentication",
              "ResponseParseFailed",
              safeResponseParseDetails(throwable, bytes.decodeToString()) +
                mapOf(
                  "responseReceived" to true,
                  "status" to response.code,
                  "bodyLength" to bytes.size,
                  "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
                  "schemaVersion" to "auth-session-v1",
                  "clientVersion" to "0.38.1-poc42a",
                  "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
                  "serverVersion" to api.endpoint.productVersion,
                  "serverBuild" to api.endpoint.buildCommit,
                  "elapsedRequestMs" to SystemClock.elapsedRealtime() - started,
                ),
            )
            api.clearSession()
            throw AuthenticationResponseParseException(throwable)
          }
          throw throwable
        }
    }
    // Every response reaching here was unsuccessful or a pending cast, so error was decoded and
    // cannot be null.
    val parsedError = requireNotNull(error)
    // A 401 on a protected call is treated as an expired session: its code is added to
    // lastAuthenticationFailure and the session cleared before signalling expiry.
    if (response.code == 401 && !authenticationRoute) {
      api.lastAuthenticationFailure += mapOf("code" to parsedError.code)
      api.clearSession()
      throw AuthenticationExpiredException()
    }
    // Server codes map to a reason label; for example session_unavailable gives Unavailable, and
    // any unlisted code gives RequestRejected.
    if (authenticationRoute) {
      api.diagnostics.record(
        "Authentication",
        "Failed",
        mapOf(
          "reason" to when (parsedError.code) {
            "server_locked" -> "Locked"
            "authentication_timeout" -> "TimedOut"
            "rate_limited" -> "RateLimited"
            "invalid_credentials" -> "InvalidCredentials"
            "invalid_request" -> "InvalidRequest"
            "server_unavailable", "session_unavailable" -> "Unavailable"
            else -> "RequestRejected"
          },
          "status" to response.code,
          "code" to parsedError.code,
        ),
      )
    }
    // Each remaining failure, including a 202 to a cast request and a failed authentication, ends
    // here with the HTTP status and the server's code and message.
    throw ApiException(response.code, parsedError.code, parsedError.error)
  }
}
