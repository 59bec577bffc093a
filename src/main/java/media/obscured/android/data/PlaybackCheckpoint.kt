/*
 * Serializable resume state for one playback; every field except revision has a default, so
 * decoding input must include revision.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackCheckpoint(
    val lastPlayedUnixMs: Long = 0,
    val resumePositionMs: Long = 0,
    val durationMs: Long = 0,
    val completed: Boolean = false,
    val revision: Long,
    val sessionId: String = "",
)
