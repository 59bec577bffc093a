/*
 * Holds one serializable request message with a required action and eight optional string fields.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Every field except action defaults to an empty string, so callers can omit it.
 */
@Serializable
data class PinRecoveryRequest(
    val action: String,
    val id: String = "",
    val credential: String = "",
    val key: String = "",
    val anchor: String = "",
    val operation: String = "",
    val proof: String = "",
    val verifier: String = "",
    val response: String = "",
)
