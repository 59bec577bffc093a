package media.obscured.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import media.obscured.android.data.MediaMarker
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.SavePlaybackSessionRequest
import media.obscured.android.data.SavedPlaybackSession
import media.obscured.android.data.SkipSceneRequest

// The player's Saved Moments editor. Every change goes to the server through mutateMomentsBlock,
// which reloads the item's moments (in editor order) or shows why the change failed.

/** The media item the player shows, which Saved Moments belong to. */
internal fun AppViewModel.activeMediaId(): String? =
    mutableState.value.activePlayback?.media?.id ?: mutableState.value.activeImageMedia?.id

private fun AppViewModel.moments(change: suspend (mediaId: String) -> Unit) {
    val mediaId = activeMediaId() ?: return
    viewModelScope.launch { mutateMomentsBlock { change(mediaId) } }
}

fun AppViewModel.toggleSavedMoments() =
    mutableState.update { it.copy(savedMomentsExpanded = !it.savedMomentsExpanded) }

/** "Add marker here": a marker at the current position. */
fun AppViewModel.addMarker(name: String) {
    syncPlaybackPosition()
    val at = mutableState.value.positionMs
    moments { repository.addMarker(it, at, name.trim()) }
}

fun AppViewModel.renameMarker(marker: MediaMarker, name: String) = moments { repository.renameMarker(it, marker.id, name.trim()) }

fun AppViewModel.deleteMarker(marker: MediaMarker) = moments { repository.deleteMarker(it, marker.id) }

/** "Save current state": the position and length, under a name. */
fun AppViewModel.savePlaybackSession(name: String) {
    syncPlaybackPosition()
    val state = mutableState.value
    val request = SavePlaybackSessionRequest(name.trim().ifBlank { "Saved at ${playbackClock(state.positionMs)}" }, state.positionMs, state.durationMs)
    moments { repository.savePlaybackSession(it, request) }
}

fun AppViewModel.renamePlaybackSession(session: SavedPlaybackSession, name: String) =
    moments { repository.renamePlaybackSession(it, session.id, name.trim()) }

fun AppViewModel.deletePlaybackSession(session: SavedPlaybackSession) =
    moments { repository.deletePlaybackSession(it, session.id) }

/** Resume from a saved session (or jump to a marker): the player seeks there and plays. */
fun AppViewModel.resumeFrom(positionMs: Long) {
    seekPlayback(positionMs)
    localPlayback.player?.play()
}

/** "Set start here" / "Set A": the pending skip range starts at the current position. */
fun AppViewModel.markSkipStart() {
    syncPlaybackPosition()
    mutableState.update { it.copy(pendingSkipStartMs = it.positionMs, momentsError = "") }
}

fun AppViewModel.clearSkipStart() = mutableState.update { it.copy(pendingSkipStartMs = null) }

/**
 * "Set end here" / "Set B": a skip scene from the pending start to the current position (either
 * order). Without a start, or with an empty range, it says so instead.
 */
fun AppViewModel.markSkipEnd(name: String = "") {
    syncPlaybackPosition()
    val state = mutableState.value
    val start = state.pendingSkipStartMs
    if (start == null || start == state.positionMs) {
        mutableState.update { it.copy(momentsError = "Set a start point first, then play to where the skip ends.") }
        return
    }
    val request = SkipSceneRequest(minOf(start, state.positionMs), maxOf(start, state.positionMs), name.trim().ifBlank { "Skip ${playbackClock(minOf(start, state.positionMs))}" })
    mutableState.update { it.copy(pendingSkipStartMs = null) }
    moments { repository.addSkipScene(it, request) }
}

/** An existing skip scene: "Start here" / "End here" move an edge to the current position, "Save name" renames. */
fun AppViewModel.updateSkipScene(scene: MediaSkipScene, startMs: Long = scene.startMs, endMs: Long = scene.endMs, name: String = scene.name) =
    moments { repository.updateSkipScene(it, scene.id, SkipSceneRequest(startMs, endMs, name.trim(), scene.enabled)) }

fun AppViewModel.setSkipSceneEdgeHere(scene: MediaSkipScene, start: Boolean) {
    syncPlaybackPosition()
    val at = mutableState.value.positionMs
    if (start) updateSkipScene(scene, startMs = at) else updateSkipScene(scene, endMs = at)
}

fun AppViewModel.deleteSkipScene(scene: MediaSkipScene) = moments { repository.deleteSkipScene(it, scene.id) }
