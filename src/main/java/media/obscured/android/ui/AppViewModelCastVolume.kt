/*
 * Nudges the active cast's volume by a signed fraction, reading the live level from the renderer
 * when one exists, else the cached volume, then sending the clamped level and mirroring it into UI
 * state.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update

import media.obscured.android.data.CastProtocol

internal suspend fun AppViewModel.adjustCastVolumeBy(
    deltaFraction: Float,
    cast: ActiveCast,
) {
        val current =
            cast.target.renderer?.let { renderer ->
                repository.basicCastVolume(renderer)
            } ?: cast.volume
        // Clamped to 0..1, so 0.95 plus 0.1 sends 1.0 and 0.05 minus 0.1 sends 0.
        val target = (current + deltaFraction).coerceIn(0f, 1f)
        if (cast.target.protocol == CastProtocol.GOOGLE_CAST) {
            repository.setGoogleCastVolume(
                cast.target.id.removePrefix("cast:"),
                target.toDouble()
            )
        } else {
            // Without a renderer nothing is sent and the state update below is skipped.
            cast.target.renderer?.let { renderer ->
                repository.setBasicCastVolume(
                    renderer,
                    target
                )
            } ?: return
        }
        mutableState.update {
            // Recorded only if the same basic session is still active.
            if (it.activeCast?.basicSession?.id == cast.basicSession?.id) {
                it.copy(
                    activeCast = it.activeCast?.copy(volume = target)
                )
            } else {
                it
            }
        }
}
