/*
 * Serializable value pairing an asset id with a playback position in milliseconds.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SecureCastCommand(val assetId: String, val positionMs: Long)
