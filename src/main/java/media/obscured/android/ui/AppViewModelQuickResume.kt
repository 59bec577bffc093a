/*
 * Turns off the previous PIN recovery, if any; a failed disable is not rethrown but recorded as a
 * diagnostics event.
 */
package media.obscured.android.ui

import media.obscured.android.data.PinRecovery

internal suspend fun AppViewModel.disableQuickResume(previous: PinRecovery?) {
    previous?.let { recovery ->
        runCatching { recovery.disable() }
            .onFailure {
                diagnosticsStore.record("Authentication", "PinDisableUnavailable")
            }
    }
}
