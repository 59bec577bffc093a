package media.obscured.android.ui

// Records the completion checkpoint for the current playback.
internal class PlaybackCheckpointCompletion(
    private val model: AppViewModel,
) {
    suspend fun execute() {
        // This only records the checkpoint; playback is neither stopped nor started.
        model.checkpointPlayback("completed", true)
    }
}
