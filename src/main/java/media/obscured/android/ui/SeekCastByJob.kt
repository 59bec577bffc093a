/*
 * Seeks the active cast by a relative offset. Google Cast is addressed by its id without the
 * "cast:" prefix, and every other protocol goes through the renderer, if one is present.
 * Afterwards the matching session's position is updated and a checkpoint is saved.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastProtocol

internal suspend fun AppViewModel.runSeekCastBy(cast: ActiveCast, deltaMs: Long) {
    if (!cast.seekable) return
    // For example, position 10000 with delta -30000 gives 0.
    val target = (cast.positionMs + deltaMs).coerceIn(0, cast.durationMs.coerceAtLeast(0))
    if (cast.target.protocol == CastProtocol.GOOGLE_CAST) {
        repository.seekGoogleCast(cast.target.id.removePrefix("cast:"), target)
    } else {
        cast.target.renderer?.let { repository.seekBasicCast(it, target) }
    }
    // Unlike the absolute seek, this leaves castDiscoveryFailureMessage unchanged.
    mutableState.update { current ->
        if (current.activeCast?.basicSession?.id == cast.basicSession?.id) {
            current.copy(activeCast = current.activeCast?.copy(positionMs = target))
        } else {
            current
        }
    }
    checkpointCastPlayback(
        "seek",
        cast = cast.copy(positionMs = target),
    )
}
