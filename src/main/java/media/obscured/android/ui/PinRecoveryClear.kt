package media.obscured.android.ui

import media.obscured.android.data.PinRecovery

internal suspend fun clearExtendedRecovery(recovery: PinRecovery?) {
    // Disable failures are dropped unrecorded; a null recovery does nothing.
    runCatching { recovery?.disable() }
}
