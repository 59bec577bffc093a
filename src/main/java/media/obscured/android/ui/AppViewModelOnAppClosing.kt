/*
 * Checkpoints local and cast playback as the app closes, then tries to stop the cast transport.
 */
package media.obscured.android.ui

internal suspend fun AppViewModel.onAppClosingBody(active: ActiveCast?) {
    if (mutableState.value.activePlayback != null) {
        checkpointPlayback("close")
    }
    val cast = active ?: return
    checkpointCastPlayback("cast_end", cast = cast)
    // Best-effort: nothing useful to do during teardown.
    runCatching {
        // An empty id is passed when there is no basic session.
        stopCastTransport(cast.target, cast.basicSession?.id.orEmpty())
    }
}
