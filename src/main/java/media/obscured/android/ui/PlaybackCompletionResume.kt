package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

// Finalizes the completed item, stops its player, and starts the next source.
internal class PlaybackCompletionResume(
    private val model: AppViewModel,
    private val next: RemoteMedia,
) {
    suspend fun execute() {
        // The finished item is checkpointed, then stopped, before the next one plays.
        model.checkpointPlayback("completed", true)
        model.stopPlaybackInternal(
            resumeReason = "natural_completion",
            mediaCompleted = true,
        )
        model.play(next)
    }
}
