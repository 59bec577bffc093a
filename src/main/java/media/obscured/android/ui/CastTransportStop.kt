package media.obscured.android.ui

import media.obscured.android.data.cleanupOwnedCastSession

// Revokes the cast session unless its id is blank.
internal class CastTransportStop(
    private val sessionId: String,
    private val model: AppViewModel,
) {
    suspend fun execute() {
        // A blank id has no session to revoke, so nothing is called.
        if (sessionId.isNotBlank()) {
            cleanupOwnedCastSession {
                CastTransportRevocation(model, sessionId).execute()
            }
        }
    }
}
