package media.obscured.android.ui

import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.obscured.android.data.PinRecovery
import media.obscured.android.data.QuickResumeStore

/** PinRecovery.unlock wants an anchor under a minute old at the lock, so it is renewed more often. */
internal const val RECOVERY_ANCHOR_REFRESH_MS = 45_000L

/** Settings' "Quick Resume": a four-digit PIN enrolled at the server for this signed-in device. */
fun AppViewModel.enableQuickResume(pin: String) {
    if (mutableState.value.quickResumeBusy) return
    mutableState.update { it.copy(quickResumeBusy = true, error = "", message = "") }
    viewModelScope.launch {
        val recovery = try {
            PinRecovery(repository.pinRecoveryApi(), QuickResumeStore()).also { candidate ->
                withContext(Dispatchers.Default) { candidate.enable(pin) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticsStore.recordException("Authentication", "PinEnrolFailed", error)
            mutableState.update {
                it.copy(quickResumeBusy = false, error = if (error is IllegalArgumentException) error.message.orEmpty() else "Quick Resume could not be turned on.")
            }
            return@launch
        }
        val previous = extendedResume
        extendedResume = recovery
        if (previous != null) disableQuickResume(previous)
        diagnosticsStore.record("Authentication", "PinRecoveryEnabled")
        mutableState.update {
            it.copy(quickResumeBusy = false, quickResumeEnabled = true, quickResumeFailureCount = 0L, message = "Quick Resume is on.")
        }
        startRecoveryAnchors()
    }
}

/** Keeps the recovery anchor fresh while Quick Resume is on and unlocked. */
internal fun AppViewModel.startRecoveryAnchors() {
    val recovery = extendedResume ?: return
    recoveryAnchorJob?.cancel()
    recoveryAnchorJob = viewModelScope.launch {
        while (extendedResume === recovery && recovery.enabled) {
            delay(RECOVERY_ANCHOR_REFRESH_MS)
            try {
                recovery.refreshAnchor()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticsStore.recordException("Authentication", "PinAnchorRefreshFailed", error)
            }
        }
    }
}

/**
 * The lock's "Unlock". A refused PIN counts and holds the next try back (pinRetryDelayMs); the
 * server's attempt limit, an expired recovery or a refused one end in sign-in.
 */
fun AppViewModel.unlockQuickResume(pin: String) {
    val state = mutableState.value
    val recovery = extendedResume
    if (!state.quickResumeLocked || state.quickResumeBusy) return
    if (recovery == null) {
        quickResumeSignIn()
        return
    }
    if (SystemClock.elapsedRealtime() < state.quickResumeRetryAtMs) {
        mutableState.update { it.copy(error = "PIN not accepted. Please wait before retrying.") }
        return
    }
    mutableState.update { it.copy(quickResumeBusy = true, error = "") }
    viewModelScope.launch {
        unlockQuickResumeAfter(recovery, pin)
        if (!mutableState.value.quickResumeLocked && extendedResume === recovery) {
            mutableState.update { it.copy(quickResumeRetryAtMs = 0L) }
            // The recovered credential is a new session, which holds none of the old session's playbacks.
            mutableState.value.activePlayback?.let { reloadAfterRecovery() }
        }
    }
}

private fun AppViewModel.reloadAfterRecovery() {
    val active = mutableState.value.activePlayback ?: return
    val player = localPlayback.player ?: return
    syncPlaybackPosition()
    // A new playback in the new session, at the same position, paused or playing as before.
    retryPlayback(playWhenReady = player.playWhenReady)
    diagnosticsStore.record("Playback", "SourceRenewedAfterRecovery", mapOf("playbackId" to active.playbackId))
}

/** Settings' "Disable Quick Resume": the server forgets the PIN and this device the secrets. */
fun AppViewModel.disableQuickResume() {
    val previous = extendedResume
    extendedResume = null
    recoveryAnchorJob?.cancel()
    mutableState.update {
        it.copy(quickResumeEnabled = false, quickResumeLocked = false, quickResumeFailureCount = 0L, quickResumeRetryAtMs = 0L, message = "Quick Resume is off.")
    }
    viewModelScope.launch { disableQuickResume(previous) }
}

/** The lock's fallback: sign in with the server password instead. */
fun AppViewModel.quickResumeSignIn() {
    viewModelScope.launch { sessionExpired("pin_recovery_declined") }
}
