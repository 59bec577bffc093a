/*
 * Builds local playback on screen: the resume question on the library, the player in its normal
 * and full-screen layouts, and the Saved Moments editor. Every composable reads AppUiState and
 * forwards actions to AppViewModel; the only local state is text-field drafts. VideoSurface hands
 * its SurfaceView to the view model on update and passes null on release, and both layouts reuse
 * it and TransportControls. Taps, slider drags and play/pause call fullScreenInteraction, and
 * focus on the overlay calls fullScreenFocusChanged, so the view model can keep the full-screen
 * controls shown or hide them. In the editor, the quick skip range and the skip scenes share
 * pendingSkipStartMs, so a start set in either section enables the end buttons in both.
 */
package media.obscured.android.ui

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import media.obscured.android.data.MediaMarker
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.SavedPlaybackSession

/** A library tile's question before playing an unfinished item, shown above the library. */
@Composable
internal fun ResumePrompt(state: AppUiState, viewModel: AppViewModel) {
    // With no prompt media, nothing is drawn.
    val media = state.resumePromptMedia ?: return
    Surface(tonalElevation = 3.dp, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(media.title.ifBlank { media.name }, style = MaterialTheme.typography.titleMedium)
            // The position is formatted by playbackClock: 125,000 ms reads "2:05" and 3,723,000 ms
            // reads "1:02:03".
            Text("You stopped at ${playbackClock(media.resumePositionMs)}.", color = muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { viewModel.answerResumePrompt(startOver = false) }, content = ScreenLabels.resumeLabel)
                OutlinedButton(onClick = { viewModel.answerResumePrompt(startOver = true) }, content = ScreenLabels.startOverLabel)
                // This closes the prompt without choosing between resume and start over.
                TextButton(onClick = viewModel::dismissResumePrompt) { SingleLineLabel("Not now") }
            }
        }
    }
}

/** The video, with the cue under it; taps in full screen show the overlay. */
@Composable
private fun VideoSurface(state: AppUiState, viewModel: AppViewModel, modifier: Modifier) {
    // The whole box is clickable in both layouts, and every tap counts as a full-screen
    // interaction.
    Box(modifier.background(Color.Black).clickable { viewModel.fullScreenInteraction() }, contentAlignment = Alignment.BottomCenter) {
        // The SurfaceView exists only while something plays. When playback ends, the view leaves
        // composition, and onRelease passes null so the view model stops holding it.
        if (state.activePlayback != null) {
            AndroidView(
                factory = { SurfaceView(it) },
                update = { viewModel.attachVideoSurface(it) },
                onRelease = { viewModel.attachVideoSurface(null) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The box's BottomCenter alignment places the cue at the bottom, on a translucent black
        // band behind white text.
        if (state.subtitleText.isNotBlank()) {
            Text(
                state.subtitleText,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.background(Color(0x99000000)).padding(6.dp),
            )
        }
    }
}

/** Local playback (AppScreen.PLAYER) in the normal layout. */
@Composable
internal fun PlayerScreen(state: AppUiState, viewModel: AppViewModel) {
    val media = state.activePlayback?.media
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::leavePlayer, content = ScreenLabels.playerBackLabel)
            // With no playback the title is empty; the weight pushes the buttons to the row's
            // ends.
            Text(media?.let { it.title.ifBlank { it.name } }.orEmpty(), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::showNowCasting, content = ScreenLabels.playerNowCastingLabel)
            TextButton(onClick = viewModel::enterFullScreen, enabled = state.activePlayback != null, content = ScreenLabels.fullScreenLabel)
        }
        // The box is 16:9 whatever the video's own shape.
        VideoSurface(state, viewModel, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        RecoveryPanel(state, viewModel)
        TransportControls(state, viewModel)
        SubtitleChoices(state, viewModel)
        OutlinedButton(onClick = viewModel::toggleSavedMoments, enabled = state.activePlayback != null) {
            Text(if (state.savedMomentsExpanded) "Hide Saved Moments" else "Saved Moments")
        }
        // The editor needs both the expanded flag and a playback, so it stays hidden after
        // playback ends even if the flag is still set.
        if (state.savedMomentsExpanded && state.activePlayback != null) SavedMomentsEditor(state, viewModel)
    }
}

/** Full screen: only the video, and on interaction an overlay with "Exit full screen". */
@Composable
internal fun FullScreenPlayer(state: AppUiState, viewModel: AppViewModel) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(state, viewModel, Modifier.fillMaxSize())
        // The overlay is composed only while the view model's flag is set; the video underneath
        // stays.
        if (state.fullScreenControlsVisible) {
            // A remote's D-pad focus on the controls keeps the overlay shown; leaving them starts its hide delay.
            Column(Modifier.align(Alignment.BottomCenter).onFocusChanged { viewModel.fullScreenFocusChanged(it.hasFocus) }.background(Color(0xCC000000)).padding(12.dp)) {
                TransportControls(state, viewModel)
                TextButton(onClick = viewModel::exitFullScreen, content = ScreenLabels.exitFullScreenLabel)
            }
        }
    }
}

@Composable
private fun RecoveryPanel(state: AppUiState, viewModel: AppViewModel) {
    // The when covers every phase. In IDLE, "Starting…" shows only before a playback exists, and
    // nothing shows once one does.
    when (state.playbackRecovery.phase) {
        PlaybackRecoveryPhase.FAILED -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank recovery message falls back to "Playback stopped.".
            Text(state.playbackRecovery.message.ifBlank { "Playback stopped." }, color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::retryPlayback, content = ScreenLabels.retryPlaybackLabel)
                OutlinedButton(onClick = viewModel::leavePlayer, content = ScreenLabels.backToLibraryLabel)
            }
        }
        PlaybackRecoveryPhase.RECOVERING -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.padding(2.dp), strokeWidth = 2.dp)
            Text("Reconnecting…", color = muted)
        }
        PlaybackRecoveryPhase.RESUMED -> Text("Reconnected.", color = mint)
        PlaybackRecoveryPhase.IDLE -> if (state.activePlayback == null) Text("Starting…", color = muted)
    }
}

@Composable
private fun TransportControls(state: AppUiState, viewModel: AppViewModel) {
    // The slider's end is at least the position and at least 1, so the range is never empty or
    // shorter than the value. For example, duration 0 and position 12,000 give 12,000, and both 0
    // give 1.
    val length = state.durationMs.coerceAtLeast(state.positionMs).coerceAtLeast(1)
    Column {
        Slider(
            value = state.positionMs.toFloat(),
            onValueChange = { viewModel.seekPlayback(it.toLong()); viewModel.fullScreenInteraction() },
            valueRange = 0f..length.toFloat(),
            enabled = state.activePlayback != null,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The adjacency checks are asked for again on each recomposition with -1 for previous
            // and 1 for next.
            TextButton(onClick = { viewModel.playAdjacent(-1) }, enabled = viewModel.hasAdjacentMedia(-1)) { SingleLineLabel("Previous") }
            Button(onClick = { viewModel.togglePlayback(); viewModel.fullScreenInteraction() }, enabled = state.activePlayback != null) {
                SingleLineLabel(if (state.playing) "Pause" else "Play")
            }
            TextButton(onClick = { viewModel.playAdjacent(1) }, enabled = viewModel.hasAdjacentMedia(1)) { SingleLineLabel("Next") }
            Text("${playbackClock(state.positionMs)} / ${playbackClock(state.durationMs)}", color = muted)
        }
    }
}

@Composable
private fun SubtitleChoices(state: AppUiState, viewModel: AppViewModel) {
    val tracks = state.activePlayback?.subtitles.orEmpty()
    // Without subtitle tracks, the whole row, including Auto and Off, is hidden.
    if (tracks.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Subtitles", color = muted)
        // Chip ids are "auto", "off" and each track's metadata id; a chip is selected when
        // subtitleChoice equals its id.
        val choices = listOf("auto" to "Auto", "off" to "Off") + tracks.map { it.metadata.id to "Track ${it.metadata.id}" }
        choices.forEach { (id, label) ->
            FilterChip(selected = state.subtitleChoice == id, onClick = { viewModel.chooseSubtitle(id) }, label = { Text(label) })
        }
    }
}

/** Markers, saved sessions and skip scenes of the item playing, each kept at the server. */
@Composable
private fun SavedMomentsEditor(state: AppUiState, viewModel: AppViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.momentsError.isNotBlank()) Text(state.momentsError, color = MaterialTheme.colorScheme.error)
        Text("Quick skip range", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = viewModel::markSkipStart, content = ScreenLabels.setALabel)
            // Here markSkipEnd gets no name, unlike the skip-scene section below.
            OutlinedButton(onClick = { viewModel.markSkipEnd() }, enabled = state.pendingSkipStartMs != null, content = ScreenLabels.setBLabel)
            TextButton(onClick = viewModel::clearSkipStart, enabled = state.pendingSkipStartMs != null, content = ScreenLabels.quickSkipClearLabel)
            state.pendingSkipStartMs?.let { Text("A ${playbackClock(it)}", color = muted) }
        }

        Text("Markers", style = MaterialTheme.typography.titleSmall)
        // The drafts live only while the editor is composed, so collapsing Saved Moments loses
        // them.
        var markerName by remember { mutableStateOf("") }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(markerName, { markerName = it }, label = ScreenLabels.newMarkerNameLabel, singleLine = true, modifier = Modifier.weight(1f))
            // The draft is cleared right after the call, without waiting for the server's answer.
            Button(onClick = { viewModel.addMarker(markerName); markerName = "" }, content = ScreenLabels.addMarkerHereLabel)
        }
        // Rows have no keys, so they are matched by position; each row's remember keys reset its
        // draft when a different item lands in its slot.
        state.markers.forEach { MarkerRow(it, viewModel) }

        Text("Saved sessions", style = MaterialTheme.typography.titleSmall)
        var sessionName by remember { mutableStateOf("") }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(sessionName, { sessionName = it }, label = ScreenLabels.newSessionNameLabel, singleLine = true, modifier = Modifier.weight(1f))
            Button(onClick = { viewModel.savePlaybackSession(sessionName); sessionName = "" }, content = ScreenLabels.saveCurrentStateLabel)
        }
        state.savedSessions.forEach { SessionRow(it, viewModel) }

        Text("Skip scenes", style = MaterialTheme.typography.titleSmall)
        var sceneName by remember { mutableStateOf("") }
        OutlinedTextField(sceneName, { sceneName = it }, label = ScreenLabels.newSkipSceneNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = viewModel::markSkipStart, content = ScreenLabels.setStartHereLabel)
            // The typed scene name goes with the end position and is then cleared.
            OutlinedButton(
                onClick = { viewModel.markSkipEnd(sceneName); sceneName = "" },
                enabled = state.pendingSkipStartMs != null,
                content = ScreenLabels.setEndHereLabel,
            )
            TextButton(onClick = viewModel::clearSkipStart, enabled = state.pendingSkipStartMs != null, content = ScreenLabels.skipSceneClearLabel)
        }
        state.skipScenes.forEach { SkipSceneRow(it, viewModel) }
    }
}

@Composable
private fun MarkerRow(marker: MediaMarker, viewModel: AppViewModel) {
    // The draft resets when the marker's id or its stored name changes, so a rename confirmed by
    // the server replaces the local edit.
    var name by remember(marker.id, marker.name) { mutableStateOf(marker.name) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the time resumes playback at the marker.
        TextButton(onClick = { viewModel.resumeFrom(marker.positionMs) }) { SingleLineLabel(playbackClock(marker.positionMs)) }
        OutlinedTextField(name, { name = it }, label = ScreenLabels.markerNameLabel, singleLine = true, modifier = Modifier.weight(1f))
        TextButton(onClick = { viewModel.renameMarker(marker, name) }, content = ScreenLabels.renameMarkerLabel)
        TextButton(onClick = { viewModel.deleteMarker(marker) }, content = ScreenLabels.deleteMarkerLabel)
    }
}

@Composable
private fun SessionRow(session: SavedPlaybackSession, viewModel: AppViewModel) {
    // The same keyed draft as MarkerRow: a new id or a changed stored name resets it.
    var name by remember(session.id, session.name) { mutableStateOf(session.name) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { viewModel.resumeFrom(session.positionMs) }) { SingleLineLabel("Resume ${playbackClock(session.positionMs)}") }
        OutlinedTextField(name, { name = it }, label = ScreenLabels.sessionNameLabel, singleLine = true, modifier = Modifier.weight(1f))
        TextButton(onClick = { viewModel.renamePlaybackSession(session, name) }, content = ScreenLabels.renameSessionLabel)
        TextButton(onClick = { viewModel.deletePlaybackSession(session) }, content = ScreenLabels.deleteSessionLabel)
    }
}

@Composable
private fun SkipSceneRow(scene: MediaSkipScene, viewModel: AppViewModel) {
    var name by remember(scene.id, scene.name) { mutableStateOf(scene.name) }
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${playbackClock(scene.startMs)}–${playbackClock(scene.endMs)}", color = muted)
            OutlinedTextField(name, { name = it }, label = ScreenLabels.skipSceneNameLabel, singleLine = true, modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each edge is set to the current position; the Boolean picks start or end.
            TextButton(onClick = { viewModel.setSkipSceneEdgeHere(scene, start = true) }, content = ScreenLabels.startHereLabel)
            TextButton(onClick = { viewModel.setSkipSceneEdgeHere(scene, start = false) }, content = ScreenLabels.endHereLabel)
            // Only the name is sent here; the edges are set by the two buttons before it.
            TextButton(onClick = { viewModel.updateSkipScene(scene, name = name) }, content = ScreenLabels.saveNameLabel)
            TextButton(onClick = { viewModel.deleteSkipScene(scene) }, content = ScreenLabels.deleteSkipSceneLabel)
        }
    }
}
