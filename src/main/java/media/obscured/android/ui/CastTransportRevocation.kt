package media.obscured.android.ui

// Revokes the basic cast session with the given id.
internal class CastTransportRevocation(
    private val model: AppViewModel,
    private val sessionId: String,
) {
    suspend fun execute() {
        // A blank id is not checked here; CastTransportStop does that.
        model.repository.revokeBasicCast(sessionId)
    }
}
