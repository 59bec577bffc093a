/*
 * Ends the previous cast. For the same target, only its basic session is revoked, if there is one.
 * For another target, the transport stops, passing an empty id when there is no session.
 */
package media.obscured.android.ui

internal class StartBasicCastAbsent(
    private val previous: ActiveCast,
    private val target: CastTarget,
    private val viewModel: AppViewModel,
) {
    suspend fun run() {
        if (previous.target.id == target.id) previous.basicSession?.let { existingSession ->
            viewModel.repository.revokeBasicCast(existingSession.id)
        }
        else viewModel.stopCastTransport(previous.target, previous.basicSession?.id.orEmpty())
    }
}
