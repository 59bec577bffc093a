/*
 * Holds whether fullscreen overlay controls are shown and hides them after hideAfterMs through one
 * cancellable job. interact shows them and restarts that timer; gaining focus cancels the timer
 * and keeps them shown, while losing focus restarts it; enter and exit cancel the timer and hide
 * them at once. The injected wait stands in for delay.
 */
package media.obscured.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class FullscreenOverlayController(
    private val scope: CoroutineScope,
    private val hideAfterMs: Long = 3_000L,
    private val wait: suspend (Long) -> Unit = { delay(it) }
) {
    init {
        // Construction throws IllegalArgumentException unless the delay is 2000 to 4000 ms
        // inclusive.
        require(hideAfterMs in 2_000L..4_000L)
    }

    private val mutableVisible = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = mutableVisible.asStateFlow()
    private var hideJob: Job? = null

    fun enter() {
        hideJob?.cancel()
        mutableVisible.value = false
    }

    fun interact() {
        mutableVisible.value = true
        scheduleHide()
    }

    fun focusChanged(focused: Boolean) {
        if (focused) {
            hideJob?.cancel()
            mutableVisible.value = true
        } else {
            interact()
        }
    }

    fun exit() {
        hideJob?.cancel()
        mutableVisible.value = false
    }

    private fun scheduleHide() {
        // Cancelling first leaves only the newest timer running, so each interaction pushes the
        // hide back.
        hideJob?.cancel()
        hideJob = scope.launch {
            wait(hideAfterMs)
            mutableVisible.value = false
        }
    }
}
