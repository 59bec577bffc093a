/*
 * Tears down a cast session: it saves a final playback checkpoint, waits for pending cast jobs and
 * remote commands, then asks the receiver to stop. Afterwards it marks the target disconnected in
 * UI state and logs whether the remote stop was confirmed. Errors from the waiting phase are held
 * until then and rethrown.
 */
package media.obscured.android.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastProtocol

internal suspend fun AppViewModel.disconnectCastingSession(
    active: ActiveCast?,
    selectionJob: Job?,
    optionsJob: Job?,
    confirmationJob: Job?,
    loadJob: Job?,
    stopJob: Job?,
    loading: Boolean,
    target: CastTarget,
) {
    // Starts true, so a target with no active cast and no load in progress counts as confirmed.
    var remoteStopConfirmed = true
    var disconnectFailure: Throwable? = null
    try {
        active?.let { cast -> checkpointCastPlayback("cast_end", cast = cast) }
        // The jobs are joined before the transport stop, so none is still running when the
        // receiver is told to stop.
        selectionJob?.join()
        optionsJob?.join()
        confirmationJob?.join()
        loadJob?.join()
        stopJob?.join()
        // Wait until any remote command in progress has released the lock.
        remoteCommands.lock()
        remoteCommands.unlock()
        if (active != null || loading) {
            val sessionId = active?.basicSession?.id.orEmpty()
            remoteStopConfirmed =
                runCatching { stopCastTransport(target, sessionId) }.isSuccess
        }
        if (target.protocol == CastProtocol.GOOGLE_CAST) {
            // Google Cast also needs its own disconnect, and a failure here clears confirmation
            // even if the transport stop succeeded.
            remoteStopConfirmed =
                runCatching { repository.disconnectGoogleCast() }.isSuccess && remoteStopConfirmed
        }
    } catch (throwable: Throwable) {
        disconnectFailure = throwable
    }
    castPlaybackCheckpoint = null
    mutableState.update { state ->
        state.copy(
            castTargets = state.castTargets.map {
                if (it.id == target.id) {
                    it.copy(
                        connection = ReceiverConnection.DISCONNECTED,
                    )
                } else {
                    it
                }
            },
            activeCast = null,
            castStage = "Disconnected",
            castDisconnecting = false,
            message =
                if (remoteStopConfirmed) {
                    "Disconnected. Videos will play on this device."
                } else {
                    "Disconnected locally. Stopping playback on the TV could not be confirmed."
                },
        )
    }
    diagnosticsStore.record(
        "CastingSession",
        "Disconnected",
        mapOf("remoteStopConfirmed" to remoteStopConfirmed),
    )
    // Rethrown only after state and diagnostics are updated, so a cancelled or failed wait still
    // leaves the UI disconnected.
    disconnectFailure?.let { throw it }
}
