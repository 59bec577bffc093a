package media.obscured.android.ui

import media.obscured.android.data.BasicCastCreated

internal class StartBasicCastRevoke(
    private val created: () -> BasicCastCreated?,
    private val viewModel: AppViewModel,
) {
    /**
     * Returns null when there is no session yet. A revoke failure is returned, not thrown.
     */
    suspend fun run(): Result<Unit>? {
        // The session is read when the revoke runs, not when it is scheduled.
        val session = created() ?: return null
        return runCatching { viewModel.repository.revokeBasicCast(session.id) }
    }
}
