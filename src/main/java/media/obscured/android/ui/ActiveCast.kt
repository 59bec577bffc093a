package media.obscured.android.ui

import media.obscured.android.data.BasicCastCreated
import media.obscured.android.data.RemoteMedia

/**
 * An active cast: its target, the media being played and the playback state (playing, progress,
 * volume, mute, queue navigation).
 */
data class ActiveCast(
    val target: CastTarget,
    val media: RemoteMedia,
    val basicSession: BasicCastCreated? = null,
    val playing: Boolean = true,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val seekable: Boolean = true,
    val volume: Float = 0f,
    val muted: Boolean = false,
    val previousAvailable: Boolean = false,
    val nextAvailable: Boolean = false,
)
