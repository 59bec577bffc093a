package media.obscured.android.data

import kotlinx.serialization.Serializable

/** A serializable remote playlist. */
@Serializable
data class RemotePlaylist(
    /** Identifier of the playlist. */
    val id: String,
    /** Human-readable playlist name. */
    val name: String,
    /** Items included in the playlist. */
    val items: List<RemoteMedia> = emptyList(),
    /** Creation timestamp in Unix milliseconds. */
    val createdUnixMs: Long = 0L,
    /** Last-updated timestamp in Unix milliseconds. */
    val updatedUnixMs: Long = 0L,
)
