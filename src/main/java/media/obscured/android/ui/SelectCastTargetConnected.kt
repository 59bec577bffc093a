package media.obscured.android.ui

import kotlinx.coroutines.cancelAndJoin

internal class SelectCastTargetConnected(
    private val target: CastTarget,
    private val viewModel: AppViewModel,
) {
    /**
     * cancelAndJoin waits until the discovery job has actually finished, not just until it is
     * asked to stop.
     */
    suspend fun run(): CastTarget {
        // Discovery must stop before the receiver connection is made.
        viewModel.castDiscoveryJob?.cancelAndJoin()
        return connectReceiver(target, viewModel.repository::selectGoogleCast)
    }
}
