/*
 * Serializable named position, in milliseconds, within an asset; both timestamps default to zero.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaMarker(
    val id: String,
    val assetId: String,
    val name: String,
    val positionMs: Long,
    val createdUnixMs: Long = 0L,
    val updatedUnixMs: Long = 0L
)
