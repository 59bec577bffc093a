/*
 * Ends a previous cast session before a new one starts: with no previous cast it returns at once,
 * otherwise it posts a status message, logs start and end diagnostics, and runs
 * StartBasicCastAbsent through cleanupOwnedCastSession.
 */
package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.cleanupOwnedCastSession

// Ends the previous cast session, if any, and records whether it was already
// gone or had to be revoked.
internal class StartBasicCastInternalCleanup(
    private val previous: ActiveCast?,
    private val model: AppViewModel,
    private val target: CastTarget,
) {
    suspend fun execute() {
        previous ?: return
        model.mutableState.update {
            it.copy(message = "Ending previous casting session")
        }
        model.diagnosticsStore.record(
            "CastingReplacement",
            "PreviousCleanupStarted",
        )
        val alreadyAbsent = cleanupOwnedCastSession(
            StartBasicCastAbsent(
                previous = previous,
                target = target,
                viewModel = model,
            )::run,
        )
        // The Boolean from cleanupOwnedCastSession picks the logged outcome: true gives
        // already_absent, false gives revoked.
        model.diagnosticsStore.record(
            "CastingReplacement",
            "PreviousCleanupCompleted",
            mapOf(
                "outcome" to
                    if (alreadyAbsent) "already_absent" else "revoked",
            ),
        )
    }
}
