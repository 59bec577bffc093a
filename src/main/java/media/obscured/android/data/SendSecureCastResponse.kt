/*
 * Turns an OkHttp response into a map of string keys to booleans, or throws, writing diagnostics
 * along the way. It reads at most 262144 body bytes and parses an ErrorResponse for non-success
 * statuses and for a 202 on traced cast requests. It then logs authentication,
 * first-protected-request and casting-session records. A success body is decoded as JSON. A 401
 * off authentication routes clears the session and throws AuthenticationExpiredException, and
 * other errors become ApiException. SendSecureCastCall builds it and owns the responseReceived
 * flag and the start time it is given.
 */
package media.obscured.android.data

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.Response

internal class SendSecureCastResponse(
	private val responseReceived: Ref.BooleanRef,
	private val request: Request,
	private val scope: CoroutineScope,
	private val authenticationRoute: Boolean,
	private val api: AuthenticatedServerApi,
	private val started: Long,
	private val firstProtectedRequest: Boolean,
) : (Response) -> Map<String, Boolean> {
	override fun invoke(response: Response): Map<String, Boolean> {
		// This is set before the body is read, so an I/O failure while reading is reported as
		// happening after the response arrived.
		responseReceived.element = true
		val bytes = response.body?.byteStream().readBounded(262144)
		// A 202 on a cast request is handled as an error response
		val accepted = response.code == 202 && request.tag(CastRequestTrace::class.java) != null
		// An empty or unparseable error body falls back to a default ErrorResponse. As a result,
		// error is non-null exactly when the response is not handled as a success, which the
		// requireNotNull further down relies on.
		val error = if (response.isSuccessful && !accepted) null else runCatching {
			responseJson.decodeFromString<ErrorResponse>(bytes.decodeToString())
		}.getOrElse { ErrorResponse() }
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
		val trace = request.tag(CastRequestTrace::class.java)
		// Casting-session records are written only off authentication routes and only when the
		// trace or the diagnostics holds a non-blank cast attempt id. The fixed keys below
		// override evidence keys of the same name, since map plus keeps the right-hand value.
		if (!authenticationRoute && (trace?.castAttemptId?.isNotBlank() == true || api.diagnostics.castAttemptId.isNotBlank())) {
			val evidence = response.request.tag(CastRequestEvidence::class.java)
			val details = evidence?.details ?: emptyMap()
			api.diagnostics.record(
				"CastingSession",
				"ApiApplicationResponse",
				details + mapOf(
					"requestPath" to diagnosticRequestPath(request.url.encodedPath),
					"method" to request.method,
					"status" to response.code,
					"code" to (error?.code ?: "success"),
					"clientRequestId" to trace?.clientRequestId.orEmpty(),
					"serverRequestId" to (response.header("X-Obscured-Request-ID") ?: trace?.serverRequestId.orEmpty()),
				),
			)
		}
		if (response.isSuccessful && !accepted) {
			// An authorized success off authentication routes refreshes the session activity lease
			// with the current elapsed-realtime clock.
			if (!authenticationRoute && request.header("Authorization") != null) {
				api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
			}
			return runCatching<Map<String, Boolean>> {
				responseJson.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), bytes.decodeToString())
			}.getOrElse { error ->
				if (!authenticationRoute) {
					throw error
				}
				api.diagnostics.record(
					"Authentication",
					"ResponseParseFailed",
					safeResponseParseDetails(error, bytes.decodeToString()) + mapOf(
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
				throw AuthenticationResponseParseException(error)
			}
		}
		val errorValue = requireNotNull(error)
		if (response.code == 401 && !authenticationRoute) {
			// Adds the error code to the stored failure details before clearing the session. A 401
			// on an authentication route skips this and is classified below instead.
			api.lastAuthenticationFailure = api.lastAuthenticationFailure + ("code" to errorValue.code)
			api.clearSession()
			throw AuthenticationExpiredException()
		}
		if (authenticationRoute) {
			// For example, code rate_limited with status 429 records reason RateLimited. An
			// unknown code, or the default ErrorResponse's code, records RequestRejected; an
			// ApiException follows in every case.
			val kind = when (errorValue.code) {
				"authentication_timeout" -> "TimedOut"
				"invalid_credentials" -> "InvalidCredentials"
				"rate_limited" -> "RateLimited"
				"server_locked" -> "Locked"
				"invalid_request" -> "InvalidRequest"
				"session_unavailable", "server_unavailable" -> "Unavailable"
				else -> "RequestRejected"
			}
			api.diagnostics.record(
				"Authentication",
				"Failed",
				mapOf("reason" to kind, "status" to response.code, "code" to errorValue.code),
			)
		}
		throw ApiException(response.code, errorValue.code, errorValue.error)
	}

}
