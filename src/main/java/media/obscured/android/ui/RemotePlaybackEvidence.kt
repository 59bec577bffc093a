package media.obscured.android.ui

/** Receiver playback state with its position and duration in milliseconds. */
internal data class RemotePlaybackEvidence(
    val state: String,
    val positionMs: Long,
    val durationMs: Long,
)
