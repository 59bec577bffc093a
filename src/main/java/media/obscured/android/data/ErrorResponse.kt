/*
 * Serializable error body. When a field is absent during decoding, code and error fall back to
 * generic request-failed text.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val code: String = "request_failed",
    val error: String = "request failed",
)
