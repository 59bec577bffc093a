/*
 * Runs a Saved Moments change, then reloads the active media's moments into UI state and clears
 * any earlier moments error.
 */
package media.obscured.android.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import media.obscured.android.data.AuthenticationExpiredException

internal suspend fun AppViewModel.mutateMomentsBlock(block: suspend () -> Unit) {
    try {
        block()
        // With no active media, the change has still run but nothing is reloaded.
        val mediaId = activeMediaId() ?: return
        val moments = repository.savedMoments(mediaId).ordered()
        mutableState.update {
            it.copy(
                markers = moments.markers,
                savedSessions = moments.sessions,
                skipScenes = moments.skipScenes,
                momentsError = "",
            )
        }
    } catch (_: AuthenticationExpiredException) {
        // Expired authentication ends the session without setting a moments error.
        sessionExpired()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        mutableState.update {
            it.copy(momentsError = "That Saved Moments change could not be completed.")
        }
    }
}
