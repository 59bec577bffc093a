/*
 * Serializable record of a playback id, its stream path and MIME type; none has a default, so
 * decoding needs all three.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackCreated(
    val playbackId: String,
    val streamPath: String,
    val mimeType: String,
)
