/*
 * Seeks the active cast to an absolute position through the UPnP renderer or Google Cast, chosen
 * by protocol. The local position is updated only if the same session is still active, and then a
 * "seek" checkpoint is saved.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastProtocol

internal suspend fun AppViewModel.runSeekBasicCast(cast: ActiveCast, positionMs: Long) {
    if (!cast.seekable) return
    // For example, 90000 with duration 60000 gives 60000, and a negative duration makes every
    // target 0.
    val target = positionMs.coerceIn(0, cast.durationMs.coerceAtLeast(0))
    when (cast.target.protocol) {
        CastProtocol.UPNP_MEDIA_RENDERER -> cast.target.renderer?.let {
            repository.seekBasicCast(it, target)
        }
        CastProtocol.GOOGLE_CAST -> repository.seekGoogleCast(
            cast.target.id.removePrefix("cast:"),
            target,
        )
        else -> return
    }
    // Another cast may have started while the seek ran, so only a matching session id gets the new
    // position.
    mutableState.update { current ->
        if (current.activeCast?.basicSession?.id == cast.basicSession?.id) {
            current.copy(
                activeCast = current.activeCast?.copy(
                    positionMs = target,
                ),
                castDiscoveryFailureMessage = "",
            )
        } else {
            current
        }
    }
    checkpointCastPlayback(
        "seek",
        cast = cast.copy(
            positionMs = target,
        ),
    )
}
