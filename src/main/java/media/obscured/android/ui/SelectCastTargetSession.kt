/*
 * Connects to a UPnP cast receiver, then updates state and may go on to prepare cast options for
 * the given media. The connection runs through runSelectCastTarget under a 15-second timeout. On
 * success the target is marked connected, pinned in the provider registry and stored via
 * completeReceiverConnection. On any failure the diagnostics store, the UI error, the device
 * status and any pending start operation are updated, and only cancellation propagates further.
 */
package media.obscured.android.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastControlException
import media.obscured.android.data.RemoteMedia

internal class SelectCastTargetSession(
    private val target: CastTarget,
    private val viewModel: AppViewModel,
    private val media: RemoteMedia?,
    private val selectedOperation: CastStartOperation?,
) {
    suspend fun run() {
        try {
            // If the connection takes longer than 15 s, withTimeout throws
            // TimeoutCancellationException. That is a CancellationException, so the catch below
            // tags it receiver_connect_cancelled and rethrows it.
            withTimeout(15_000L) {
                viewModel.runSelectCastTarget(target)
            }
            val connectedTarget = target.copy(
                statusText = "Connected to TV controls",
                selectable = true,
                connection = ReceiverConnection.CONNECTED,
            )
            viewModel.diagnosticsStore.record(
                category = "CastingSession",
                event = "ReceiverConnectSucceeded",
                details = mapOf("protocol" to "UPnP"),
            )
            viewModel.repository.providerRegistration.registry.pin(target.id)
            viewModel.mutableState.update {
                it.completeReceiverConnection(connectedTarget, media)
            }
            // Options are prepared only when both media and an operation were passed and
            // castStartOperations still reports this attempt id as current.
            if (
                media != null &&
                selectedOperation != null &&
                viewModel.castStartOperations.isCurrent(selectedOperation.attemptId)
            ) {
                viewModel.prepareCastOptions(connectedTarget, media, selectedOperation)
            }
        } catch (exception: Exception) {
            viewModel.diagnosticsStore.recordException(
                category = "CastingSession",
                event = "ReceiverConnectFailed",
                error = exception,
                details = mapOf("protocol" to "UPnP"),
            )
            viewModel.mutableState.update {
                it.copy(
                    castConnectingId = null,
                    // Only control errors carry a message meant for the user.
                    error = (exception as? CastControlException)?.message
                        ?: "Could not reach the TV controls using the current network route. Search again or check VPN/local-network access.",
                )
            }
            viewModel.markReceiverConnectionFailed(
                deviceId = target.id,
                detail = "Control connection failed — Retry",
            )
            // With no pending operation there is nothing to finish. The reason string separates
            // cancellation, timeout included, from other failures.
            selectedOperation?.let {
                viewModel.finishCastStartOperation(
                    it,
                    if (exception is CancellationException) "receiver_connect_cancelled" else "receiver_connect_failed",
                    target,
                )
            }
            // Cancellation is rethrown after cleanup so the caller stops. Other failures end here,
            // shown to the user through the error text.
            if (exception is CancellationException) throw exception
        }
    }
}
