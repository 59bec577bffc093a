/*
 * Serializable playback progress for a session, tagged with a revision and reason; completed may
 * be omitted.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackUpdate(
    val sessionId: String,
    val revision: Long,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean = false,
    val reason: String,
)
