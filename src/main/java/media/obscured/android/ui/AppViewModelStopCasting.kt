/*
 * Ends a cast in several steps. It saves a final playback checkpoint and stops position polling.
 * It waits for queued commands, then asks the target to stop its transport. Last, it logs the
 * outcome and clears the active cast from UI state, leaving the selected target in place.
 */
package media.obscured.android.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun AppViewModel.finishStopCasting(active: ActiveCast?, target: CastTarget, pending: Job?) {
    active?.let { checkpointCastPlayback("cast_end", cast = it) }
    castPositionJob?.cancel()
    castPositionJob = null
    // Wait for the pending cast command and any in-flight remote command
    // before stopping the transport.
    pending?.join()
    remoteCommands.withLock { }
    // With no active cast or session, an empty id is sent.
    val sessionId = active?.basicSession?.id.orEmpty()
    val stopped = runCatching { stopCastTransport(target, sessionId) }
    stopped.exceptionOrNull()?.let {
        diagnosticsStore.recordException("Casting", "StopNotConfirmed", it)
    }
    // The stop outcome picks both this log value and the user message below.
    diagnosticsStore.record("Casting", "Stopped", mapOf("protocol" to target.protocol.name, "outcome" to if (stopped.isSuccess) "stopped" else "not_confirmed"))
    castPlaybackCheckpoint = null
    mutableState.update { state ->
        state.copy(
        activeCast = null,
        message = if (stopped.isSuccess) "Playback stopped. The TV remains selected."
        else "Stop requested, but completion could not be confirmed. Check the server or lock the library to revoke access.",
        error = ""
    )
    }
}
