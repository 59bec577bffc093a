/*
 * Serializable request naming a receiver and an asset, with a position in milliseconds.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SecureCastPlayRequest(val receiverId: String, val assetId: String, val positionMs: Long)
