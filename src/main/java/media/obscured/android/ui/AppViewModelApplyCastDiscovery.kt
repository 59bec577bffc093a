/*
 * Merges a casting discovery result into UI state by rebuilding the target list from the reported
 * devices. Targets no longer reported are dropped, and each remaining one keeps its earlier
 * connection status.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.CastingDiscoveryStatus

internal fun AppViewModel.applyCastDiscovery(status: CastingDiscoveryStatus) {
    castingFailureEvidence.mark(status.breadcrumb())
    mutableState.update { state ->
        val targets = status.devices.map { device ->
            val discovered = castTarget(device)
            val previous = state.castTargets.firstOrNull { target -> target.id == discovered.id }
            discovered.copy(
                reason = if (previous != null && previous.connection == ReceiverConnection.CONNECTING) {
                    previous.reason
                } else {
                    discovered.reason
                },
                connection = previous?.connection ?: ReceiverConnection.AVAILABLE,
            )
        }
        state.copy(castTargets = targets, castingDiscovery = status)
    }
}
