package media.obscured.android.ui

import kotlinx.coroutines.flow.update
import media.obscured.android.data.AuthenticationExpiredException

private suspend fun AppViewModel.mutateMomentsBlock(block: suspend () -> Unit) {
    try {
        block()
        // With no active media the block still runs, but nothing is reloaded and any earlier error
        // text remains.
        val mediaId = activeMediaId() ?: return
        val moments = repository.savedMoments(mediaId)
        mutableState.update {
            it.copy(
                savedMomentMarkers = moments.markers,
                savedMomentSessions = moments.sessions,
                skipScenes = moments.skipScenes,
                skipSceneError = "",
            )
        }
    } catch (_: AuthenticationExpiredException) {
        // Expired sign-in ends the session rather than showing the change error.
        sessionExpired()
    } catch (_: Exception) {
        mutableState.update {
            it.copy(skipSceneError = "That Saved Moments change could not be completed.")
        }
    }
}
