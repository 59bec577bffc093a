package media.obscured.android.ui

import kotlinx.coroutines.CancellationException
import media.obscured.android.data.PinRecovery

internal suspend fun clearExtendedRecovery(recovery: PinRecovery?) {
    // Disable failures are dropped unrecorded, but cancellation goes on; a null recovery does nothing.
    runCatching { recovery?.disable() }.onFailure { if (it is CancellationException) throw it }
}
