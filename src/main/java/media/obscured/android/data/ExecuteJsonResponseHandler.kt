/*
 * Converts one HTTP response into a decoded value of T or an exception. It sets the shared flag
 * that a response arrived and reads the bounded body. For failures, and for a 202 on a traced cast
 * request, it decodes an ErrorResponse. It records diagnostics for authentication routes, for the
 * first protected request and for cast-attempt traffic. Failures throw ApiException, except that a
 * 401 outside authentication clears the session and throws AuthenticationExpiredException;
 * successes refresh the activity lease before deserializing.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.DeserializationStrategy
import okhttp3.Request
import okhttp3.Response

internal class ExecuteJsonResponseHandler<T>(
  private val responseReceived: Ref.BooleanRef,
  private val request: Request,
  private val scope: CoroutineScope,
  private val authenticationRoute: Boolean,
  private val api: AuthenticatedServerApi,
  private val started: Long,
  private val firstProtectedRequest: Boolean,
  private val deserializer: DeserializationStrategy<T>
) : (Response) -> T {
  override fun invoke(response: Response): T {
    // Set first so the caller holding the shared BooleanRef sees that a response arrived even if
    // decoding or diagnostics below throw.
    responseReceived.element = true
    // Response bodies are read up to 256 KiB.
    val body = response.body?.byteStream().readBounded(262_144)
    // A 202 on a traced cast request is handled like an error response.
    val castAccepted = response.code == 202 &&
      request.tag(CastRequestTrace::class.java) != null
    // When the body does not decode as an ErrorResponse, a default ErrorResponse is used, so the
    // failure path always has an error object.
    val error = if (response.isSuccessful && !castAccepted) {
      null
    } else {
      runCatching { responseJson.decodeFromString(ErrorResponse.serializer(), body.decodeToString()) }
        .getOrElse { ErrorResponse() }
    }
    if (authenticationRoute) {
      api.diagnostics.record("Authentication", "Response", mapOf(
        "responseReceived" to true,
        "status" to response.code,
        "contentType" to response.header("Content-Type").orEmpty(),
        "bodyLength" to body.size,
        "code" to (error?.code ?: "success"),
        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
      ))
    }
    if (firstProtectedRequest) {
      api.diagnostics.record("Authentication", "FirstProtectedRequest", mapOf(
        "path" to request.url.encodedPath,
        "status" to response.code,
        "code" to (error?.code ?: "success"),
        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
      ))
    }
    val requestTrace = request.tag(CastRequestTrace::class.java)
    // Cast diagnostics apply only outside authentication routes, when either the request trace or
    // the diagnostics object holds a non-blank cast attempt id.
    if (
      !authenticationRoute &&
      (requestTrace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())
    ) {
      // Evidence is read from the tag on response.request, the request as OkHttp finally sent it,
      // and defaults to an empty map.
      val requestEvidence =
        response.request.tag(CastRequestEvidence::class.java)
          ?.details
          .orEmpty()
      api.diagnostics.record(
        "CastingSession",
        "ApiApplicationResponse",
        requestEvidence + mapOf(
          "requestPath" to diagnosticRequestPath(request.url.encodedPath),
          "method" to request.method,
          "status" to response.code,
          "code" to (error?.code ?: "success"),
          "clientRequestId" to requestTrace?.clientRequestId.orEmpty(),
          "serverRequestId" to
            (
              response.header("X-Obscured-Request-ID")
                ?: requestTrace?.serverRequestId.orEmpty()
              )
        )
      )
    }
    // The response header's request id takes precedence over the one stored in the trace.
    if (!response.isSuccessful || castAccepted) {
      // Never fails here, because this same condition chose the decode branch that produced error.
      requireNotNull(error)
      // A 401 on a protected route adds the error code to lastAuthenticationFailure and drops the
      // session, then throws AuthenticationExpiredException instead of ApiException.
      if (response.code == 401 && !authenticationRoute) {
        api.lastAuthenticationFailure =
          api.lastAuthenticationFailure + ("code" to error.code)
        api.clearSession()
        throw AuthenticationExpiredException()
      }
      if (authenticationRoute) {
        // Maps server error codes to diagnostic reasons, e.g. "server_unavailable" becomes
        // "Unavailable" and any unlisted code becomes "RequestRejected".
        val reason = when (error.code) {
          "invalid_credentials" -> "InvalidCredentials"
          "server_locked" -> "Locked"
          "rate_limited" -> "RateLimited"
          "session_unavailable", "server_unavailable" -> "Unavailable"
          "authentication_timeout" -> "TimedOut"
          "invalid_request" -> "InvalidRequest"
          else -> "RequestRejected"
        }
        api.diagnostics.record("Authentication", "Failed", mapOf(
          "reason" to reason,
          "status" to response.code,
          "code" to error.code
        ))
      }
      throw ApiException(response.code, error.code, error.error)
    }
    // Only successful non-authentication requests that carried an Authorization header extend the
    // session activity lease.
    if (!authenticationRoute && request.header("Authorization") != null) {
      api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
    }
    val result = runCatching { responseJson.decodeFromString(deserializer, body.decodeToString()) }
    // Parse failures on ordinary routes rethrow the original exception. On authentication routes
    // they are logged with client and server build details, the session is cleared, and the
    // exception is wrapped in AuthenticationResponseParseException.
    return result.getOrElse { exception ->
      if (!authenticationRoute) throw exception
      api.diagnostics.record("Authentication", "ResponseParseFailed", safeResponseParseDetails(exception,
        body.decodeToString()
      ) + mapOf(
        "responseReceived" to true,
        "status" to response.code,
        "bodyLength" to body.size,
        "requestId" to response.header("X-Obscured-Request-ID").orEmpty(),
        "schemaVersion" to "auth-session-v1",
        "clientVersion" to "0.38.1-poc42a",
        "clientBuild" to "73206d4cec1f0db3e9012338de3407599b6a818a",
        "serverVersion" to api.endpoint.productVersion,
        "serverBuild" to api.endpoint.buildCommit,
        "elapsedRequestMs" to SystemClock.elapsedRealtime() - started
      ))
      api.clearSession()
      throw AuthenticationResponseParseException(exception)
    }
  }
}
