package media.obscured.android.data

import java.io.IOException

/** A non-2xx answer from the server, with its status and the `code` of its error body. */
class ApiException(val status: Int, val code: String, message: String) : IOException(message)

/** The server (or a 401 on a protected route) ended the session; the user signs in again. */
class AuthenticationExpiredException : IOException("authentication expired")

/** A sign-in call ran past its whole-call timeout. */
class AuthenticationTimeoutException(cause: IOException) : IOException("authentication timed out", cause)

/** A sign-in call succeeded but its body could not be read as the expected session. */
class AuthenticationResponseParseException(cause: Throwable) : IOException("authentication response unreadable", cause)

/** A success body that parsed but did not hold what the named call expects. */
class UnexpectedJsonContentException(val context: String) : IOException("unexpected JSON content: $context")

/** A session the server created that breaks the client's session contract; [field] names the broken rule. */
class AuthenticationProtocolException(val field: String) : IOException("session contract failed: $field") {
    fun safeProtocolFailureDetails(): Map<String, Any?> = mapOf("failedField" to field)
}

/** The server refused this device's stored trust credential. */
class DeviceCredentialRejectedException : IOException("device credential rejected")

/** The server answering at a remembered address is not the one remembered. */
class ServerIdentityChangedException : IOException("server identity changed")
