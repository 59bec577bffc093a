package media.obscured.android.ui

import media.obscured.android.data.BasicCastCreated

// Revokes the newly created basic cast session.
internal class BasicCastRevocation(
    private val model: AppViewModel,
    private val created: BasicCastCreated,
) {
    suspend fun execute() {
        // Only the session with the id from this creation result is revoked.
        model.repository.revokeBasicCast(created.id)
    }
}
