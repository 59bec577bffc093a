/*
 * Sends a volume level to the current cast target and stores it in the active cast state once the
 * send returns. Google Cast receivers get the target id with its "cast:" prefix removed and the
 * level as a Double. UPnP renderers go through setBasicCastVolume. Other protocols, or a UPnP
 * target with no renderer, return without touching state. Any exception is recorded in diagnostics
 * and shown as an error message instead of being thrown on.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastProtocol

internal class CastVolumeChange(
    private val target: CastTarget,
    private val viewModel: AppViewModel,
    private val level: Float,
) {
    suspend fun run() {
        try {
            when (target.protocol) {
                CastProtocol.GOOGLE_CAST ->
                    viewModel.repository.setGoogleCastVolume(
                        receiverId = target.id.removePrefix("cast:"),
                        level = level.toDouble(),
                    )
                CastProtocol.UPNP_MEDIA_RENDERER ->
                    target.renderer?.let { renderer ->
                        viewModel.repository.setBasicCastVolume(renderer, level)
                    } ?: return
                else -> return
            }
            // This is reached only after a send returned without throwing. If there is no
            // activeCast, it stays null.
            viewModel.mutableState.update {
                it.copy(
                    activeCast = it.activeCast?.copy(
                        volume = level,
                    ),
                )
            }
        } catch (exception: Exception) {
            viewModel.diagnosticsStore.recordException("CastingSession", "VolumeFailed", exception)
            viewModel.mutableState.update {
                it.copy(
                    error = "The TV did not accept the volume change.",
                )
            }
        }
    }
}
