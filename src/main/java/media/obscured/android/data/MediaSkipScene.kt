/*
 * Serializable named time range within an asset, in milliseconds, with an enabled flag; missing
 * timestamps decode as 0.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaSkipScene(
    val id: String,
    val assetId: String,
    val name: String,
    val startMs: Long,
    val endMs: Long,
    val enabled: Boolean,
    val createdUnixMs: Long = 0,
    val updatedUnixMs: Long = 0,
)
