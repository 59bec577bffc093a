/*
 * Serializable record carrying an id, credential, anchor, challenge, remainingMs and an optional
 * session.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that omits any property, and session stays
 * null when absent.
 */
@Serializable
data class PinRecoveryResponse(
    val id: String = "",
    val credential: String = "",
    val anchor: String = "",
    val challenge: String = "",
    val remainingMs: Long = 0,
    val session: SessionCreated? = null,
)
