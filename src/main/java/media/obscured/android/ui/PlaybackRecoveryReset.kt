/*
 * After a 1.2-second wait, resets the recovery view and clears the pending action in the model's
 * state, unless the playback has changed or left RESUMED.
 */
package media.obscured.android.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView

// Clears a resumed recovery once the same playback is still active after a
// short delay.
internal class PlaybackRecoveryReset(
    private val model: AppViewModel,
    private val active: ActivePlayback,
) {
    suspend fun execute() {
        delay(1_200)
        val current = model.mutableState.value
        // If another playback took over or the phase moved on during the wait, nothing is cleared.
        if (
            current.activePlayback?.playbackId == active.playbackId &&
            current.playbackRecovery.phase == PlaybackRecoveryPhase.RESUMED
        ) {
            model.mutableState.update {
                it.copy(
                    playbackRecovery = PlaybackRecoveryView(),
                    pendingAction = "",
                )
            }
        }
    }
}
