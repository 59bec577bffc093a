/*
 * Reacts to each cast provider update in three phases. When a new SDK endpoint appears while the
 * picker is idle, it completes the receiver connection and may resume a pending start operation.
 * An end or failure on the connected Google Cast receiver tears the cast down. Otherwise, updates
 * for the active Google Cast device refresh playback, volume and stage. The view model's
 * lastSdkEndpoint is shared state between emissions.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import media.obscured.android.data.CastProtocol
import media.obscured.android.data.CastProviderState

internal class CastStateCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<CastProviderState> {
    override suspend fun emit(value: CastProviderState) {
        val endpoint = value.endpoint
        val previousEndpoint = viewModel.lastSdkEndpoint
        // Stored before any check, so a repeated endpoint is never treated as new; only a change
        // such as null to X or X to Y can auto-connect.
        viewModel.lastSdkEndpoint = endpoint
        val before = viewModel.mutableState.value
        // Auto-connects only when the picker is open and idle: nothing connecting, no consent
        // prompt, not busy.
        if (endpoint != null && endpoint != previousEndpoint &&
            before.castPickerVisible &&
            before.castConnectingId == null &&
            before.consentTarget == null &&
            !before.busy
        ) {
            val receiver = castTarget(endpoint).copy(
                connection = ReceiverConnection.CONNECTED
            )
            viewModel.mutableState.update {
                it.completeReceiverConnection(receiver, before.castPickerMedia)
            }
            // A start operation for the picked media is reused: one without a receiver is bound to
            // this one, and one bound to another receiver is dropped.
            before.castPickerMedia?.let { media ->
                viewModel.castStartOperations.current()
                    ?.takeIf { operation -> operation.mediaId == media.id }
                    ?.let { operation ->
                        when {
                            operation.receiverId.isEmpty() ->
                                viewModel.castStartOperations
                                    .attachReceiver(operation.attemptId, receiver.id)

                            operation.receiverId == receiver.id -> operation
                            else -> null
                        }
                    }
                    ?.let { viewModel.prepareCastOptions(receiver, media, it) }
            }
        }
        val currentCast = viewModel.mutableState.value.activeCast
        // A blank deviceId matches any receiver, and the "cast:" prefix is stripped to compare
        // with SDK ids.
        if (value.stage in setOf("SessionEnded", "SessionFailed") &&
            before.connectedReceiver?.protocol == CastProtocol.GOOGLE_CAST &&
            (value.deviceId.isBlank() ||
                value.deviceId == before.connectedReceiver.id.removePrefix("cast:"))
        ) {
            // With no active cast, only the connection fields are reset.
            currentCast?.let { active ->
                viewModel.cleanupUnavailableCast(
                    active,
                    "google_cast_session_${value.stage.lowercase()}"
                )
            } ?: viewModel.mutableState.update {
                it.copy(
                    connectedReceiver = null,
                    castStage = "Disconnected",
                    nowCastingVisible = false
                )
            }
            return
        }
        // Everything below applies only while the active cast uses Google Cast.
        if (currentCast?.target?.protocol != CastProtocol.GOOGLE_CAST) return
        // Catches end events that the connected-receiver check missed, matching them against the
        // active cast's target instead.
        if (value.stage in setOf("SessionEnded", "SessionFailed") &&
            (value.deviceId.isBlank() ||
                value.deviceId == currentCast.target.id.removePrefix("cast:"))
        ) viewModel.mutableState.update {
            it.copy(
                activeCast = null,
                connectedReceiver = null,
                castStage = "Disconnected",
                error = "TV disconnected"
            )
        } else if (value.deviceId == currentCast.target.id.removePrefix("cast:")) {
            // Only updates from the active device refresh playback; updates naming other devices
            // are ignored.
            viewModel.mutableState.update {
                it.copy(
                    activeCast = currentCast.copy(
                        playing = value.playing,
                        positionMs = value.positionMs,
                        durationMs = value.durationMs,
                        volume = value.volume.toFloat()
                    ),
                    castStage = value.stage
                )
            }
            // A playing report counts as a successful outcome for the registry entry associated
            // with this target.
            if (value.playing) {
                viewModel.repository.providerRegistration.registry.association(currentCast.target.id)?.let {
                    viewModel.repository.providerRegistration.registry.recordOutcome(it, true)
                }
            }
            // Finish handling receives the snapshot taken before this update.
            if (value.finished) viewModel.finishCastItem(currentCast)
        }
    }
}
