/*
 * Function object that forwards a cast attempt id to the diagnostics store to end that attempt.
 */
package media.obscured.android.ui

import media.obscured.android.data.DiagnosticsStore

internal class EndCastAttempt(
    private val store: DiagnosticsStore,
) : (String) -> Unit {
    override fun invoke(attemptId: String) {
        store.endCastAttempt(attemptId)
    }
}
