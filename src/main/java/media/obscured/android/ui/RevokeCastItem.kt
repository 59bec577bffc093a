/*
 * Asks the repository to revoke the basic cast for the given session.
 */
package media.obscured.android.ui

suspend fun AppViewModel.revokeCastItem(sessionId: String) {
    repository.revokeBasicCast(sessionId)
}
