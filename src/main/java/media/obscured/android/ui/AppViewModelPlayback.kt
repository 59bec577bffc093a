package media.obscured.android.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.AuthenticationExpiredException
import media.obscured.android.data.LocalMediaControls
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.PlaybackMomentState
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.PlaybackUpdate
import media.obscured.android.data.RemoteMedia

internal const val HEARTBEAT_INTERVAL_MS = 30_000L
internal const val POSITION_TICK_MS = 500L

/**
 * What the view model holds for the one local playback: the order next/previous walk, the media3
 * player, the server's history session for the item, and the jobs that run while it plays.
 */
internal class LocalPlaybackRuntime {
    val context = PlaybackContext()
    var player: ExoPlayer? = null
    var controls: LocalMediaControls? = null
    var history: PlaybackCheckpoint? = null
    var failedMedia: RemoteMedia? = null
    var start: Job? = null
    var heartbeat: Job? = null
    var ticker: Job? = null
    var recovery: Job? = null
    var overlay: FullscreenOverlayController? = null
}

private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

/**
 * A library tile's tap: videos only. [order] is what next/previous walk; an unfinished item with
 * a saved position asks "Resume" / "Start over" first.
 */
fun AppViewModel.openMedia(media: RemoteMedia, order: List<RemoteMedia> = mutableState.value.media) {
    if (!eligibleContextVideo(media)) {
        mutableState.update { it.copy(message = media.unsupportedReason.ifBlank { "This item does not play here." }) }
        return
    }
    localPlayback.context.select(media, order)
    if (needsResumeChoice(media)) {
        mutableState.update { it.copy(resumePromptMedia = media) }
    } else {
        play(media)
    }
}

/** The resume prompt's answer: "Start over" plays from 0 and tells the server so. */
fun AppViewModel.answerResumePrompt(startOver: Boolean) {
    val media = mutableState.value.resumePromptMedia ?: return
    mutableState.update { it.copy(resumePromptMedia = null) }
    play(media, startFromBeginning = startOver)
}

fun AppViewModel.dismissResumePrompt() = mutableState.update { it.copy(resumePromptMedia = null) }

/**
 * Plays [media] on this device: the server creates the playback and starts its history, and the
 * media3 player reads the stream through the repository's authorised data source.
 */
fun AppViewModel.play(media: RemoteMedia, startFromBeginning: Boolean = false) {
    val runtime = localPlayback
    runtime.start?.cancel()
    runtime.start = viewModelScope.launch { startPlayback(media, startFromBeginning) }
}

private suspend fun AppViewModel.startPlayback(media: RemoteMedia, startFromBeginning: Boolean) {
    val runtime = localPlayback
    if (mutableState.value.activePlayback != null) {
        checkpointPlayback("switch")
        stopPlaybackInternal(resumeReason = "switch", mediaCompleted = false)
    }
    runtime.context.select(media)
    runtime.failedMedia = null
    mutableState.update {
        it.copy(
            screen = AppScreen.PLAYER,
            returnScreen = if (it.screen == AppScreen.PLAYER) it.returnScreen else it.screen,
            activePlayback = null,
            playing = false,
            positionMs = 0,
            durationMs = media.durationMs,
            subtitleText = "",
            markers = emptyList(),
            savedSessions = emptyList(),
            skipScenes = emptyList(),
            pendingSkipStartMs = null,
            playbackMoments = PlaybackMomentState(media.id),
            playbackRecovery = PlaybackRecoveryView(),
            pendingAction = "",
            momentsError = "",
            message = "",
        )
    }
    val active = try {
        val created = io { repository.createPlayback(media) }
        val history = try {
            io { repository.beginPlaybackHistory(media.id, startFromBeginning) }
        } catch (error: Exception) {
            runCatching { io { repository.stopPlayback(created.playbackId) } }
            throw error
        }
        runtime.history = history
        created
    } catch (error: CancellationException) {
        throw error
    } catch (error: AuthenticationExpiredException) {
        sessionExpired("playback_start")
        return
    } catch (error: Exception) {
        diagnosticsStore.recordException("Playback", "StartFailed", error, mapOf("mediaId" to media.id))
        runtime.failedMedia = media
        mutableState.update {
            it.copy(playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.FAILED, "This video could not be started."))
        }
        return
    }
    val startMs = startPositionFor(media, runtime.history, startFromBeginning)
    mutableState.update { it.copy(activePlayback = active, positionMs = startMs) }
    loadPlayer(active, startMs, playWhenReady = true)
    startHeartbeats(active)
    runCatching { io { repository.savedMoments(media.id) }.ordered() }.onSuccess { moments ->
        if (mutableState.value.activePlayback?.playbackId == active.playbackId) {
            mutableState.update { it.copy(markers = moments.markers, savedSessions = moments.sessions, skipScenes = moments.skipScenes) }
        }
    }
}

/** The stream and the chosen subtitle track as one media3 item; the source reads with the current token. */
private fun AppViewModel.loadPlayer(active: ActivePlayback, startMs: Long, playWhenReady: Boolean) {
    val player = playerFor()
    val subtitle = selectedSubtitle(active, mutableState.value.subtitleChoice)
    val item = MediaItem.Builder()
        .setUri(active.streamUrl)
        .setMediaId(active.media.id)
        .setSubtitleConfigurations(
            listOfNotNull(
                subtitle?.let {
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                        .setId(it.metadata.id)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
                        .build()
                },
            ),
        )
        .build()
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitle == null)
        .build()
    player.setMediaSource(DefaultMediaSourceFactory(repository.mediaDataSourceFactory()).createMediaSource(item), startMs)
    player.prepare()
    player.playWhenReady = playWhenReady
    diagnosticsStore.record(
        "Playback", "PlayerLoaded",
        mapOf("mediaId" to active.media.id, "playbackId" to active.playbackId, "startMs" to startMs, "subtitle" to (subtitle?.metadata?.id ?: "off")),
    )
}

private fun AppViewModel.playerFor(): ExoPlayer {
    localPlayback.player?.let { return it }
    val player = ExoPlayer.Builder(getApplication()).build()
    player.addListener(PlayerEvents(this))
    localPlayback.player = player
    localPlayback.controls = runCatching { LocalMediaControls(getApplication(), player, diagnosticsStore) }.getOrNull()
    return player
}

/** The player's events, turned into the view model's state and server calls. */
private class PlayerEvents(private val model: AppViewModel) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        model.mutableState.update { it.copy(playing = isPlaying) }
        model.syncPlaybackPosition()
        if (isPlaying) model.startPositionTicks() else model.localPlayback.ticker?.cancel()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            model.viewModelScope.launch { model.checkpointPlayback("pause") }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        model.syncPlaybackPosition()
        if (playbackState == Player.STATE_ENDED && model.mutableState.value.activePlayback != null) {
            model.onPlaybackEnded()
        }
    }

    override fun onPlayerError(error: PlaybackException) = model.onPlaybackFailed(error)

    override fun onCues(cueGroup: CueGroup) {
        val text = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
        model.mutableState.update { it.copy(subtitleText = text) }
    }
}

internal fun AppViewModel.syncPlaybackPosition() {
    val player = localPlayback.player ?: return
    if (mutableState.value.activePlayback == null || player.playbackState == Player.STATE_IDLE) return
    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }
    mutableState.update { it.copy(positionMs = player.currentPosition, durationMs = duration ?: it.durationMs) }
}

/** While it plays: the position every half second, and any enabled skip scene jumped over. */
internal fun AppViewModel.startPositionTicks() {
    localPlayback.ticker?.cancel()
    localPlayback.ticker = viewModelScope.launch {
        while (isActive) {
            syncPlaybackPosition()
            applySkipScenes(mutableState.value.positionMs)
            delay(POSITION_TICK_MS)
        }
    }
}

/** Seeks past the enabled skip scene that holds [positionMs], once per pass through it. */
internal fun AppViewModel.applySkipScenes(positionMs: Long) {
    val state = mutableState.value
    val last = state.playbackMoments.lastSkippedSceneId
    val lastScene = state.skipScenes.firstOrNull { it.id == last }
    if (lastScene != null && (positionMs < lastScene.startMs || positionMs >= lastScene.endMs)) {
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(lastSkippedSceneId = "")) }
    }
    val scene = skipSceneAt(state.skipScenes, positionMs, if (lastScene != null && positionMs in lastScene.startMs until lastScene.endMs) last else "") ?: return
    localPlayback.player?.seekTo(scene.endMs)
    diagnosticsStore.record("Playback", "SkipSceneApplied", mapOf("sceneId" to scene.id))
    mutableState.update {
        it.copy(
            positionMs = scene.endMs,
            playbackMoments = it.playbackMoments.copy(lastSkippedSceneId = scene.id),
            message = "Skipped ${scene.name.ifBlank { "a scene" }}.",
        )
    }
}

/** A heartbeat now and every 30 s while this playback is the active one; an expired sign-in ends the session. */
private fun AppViewModel.startHeartbeats(active: ActivePlayback) {
    localPlayback.heartbeat?.cancel()
    localPlayback.heartbeat = viewModelScope.launch {
        while (isActive && mutableState.value.activePlayback?.playbackId == active.playbackId) {
            try {
                io { repository.heartbeat(active.playbackId, mutableState.value.playing) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: AuthenticationExpiredException) {
                sessionExpired("playback_heartbeat")
                return@launch
            } catch (error: Exception) {
                diagnosticsStore.recordException("Playback", "HeartbeatFailed", error)
            }
            delay(HEARTBEAT_INTERVAL_MS)
        }
    }
}

/**
 * Records the position of the active playback in the server's history session, and keeps the
 * library's copy of the item in step with the server's answer.
 */
internal suspend fun AppViewModel.checkpointLocalPlayback(reason: String, completed: Boolean) {
    val active = mutableState.value.activePlayback ?: return
    val history = localPlayback.history ?: return
    syncPlaybackPosition()
    val current = mutableState.value
    // After the natural end (the player rests at STATE_ENDED), leaving, pausing or closing keeps the item finished.
    val ended = localPlayback.player?.playbackState == Player.STATE_ENDED
    val update = PlaybackUpdate(history.sessionId, history.revision, current.positionMs, current.durationMs, completed || ended, reason)
    try {
        val saved = io { repository.checkpointPlayback(active.media.id, update) }
        if (localPlayback.history === history) localPlayback.history = saved
        diagnosticsStore.record("Playback", "Checkpointed", mapOf("reason" to reason, "completed" to saved.completed))
        keepCheckpointInLibrary(active.media.id, saved)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        diagnosticsStore.recordException("Playback", "CheckpointFailed", error, mapOf("reason" to reason))
    }
}

/** The library's copy of [mediaId] follows the server's answer to a checkpoint. */
internal fun AppViewModel.keepCheckpointInLibrary(mediaId: String, saved: PlaybackCheckpoint) = mutableState.update { state ->
    state.copy(
        media = state.media.map {
            if (it.id != mediaId) it else it.copy(
                resumePositionMs = saved.resumePositionMs,
                completed = saved.completed,
                playbackRevision = saved.revision,
                lastPlayedUnixMs = saved.lastPlayedUnixMs,
            )
        },
    )
}

/** Ends the active playback here and at the server; the screen stays as it is. */
internal suspend fun AppViewModel.stopPlaybackInternal(resumeReason: String, mediaCompleted: Boolean) {
    val runtime = localPlayback
    val active = mutableState.value.activePlayback
    runtime.heartbeat?.cancel()
    runtime.ticker?.cancel()
    runtime.recovery?.cancel()
    runtime.player?.run {
        stop()
        clearMediaItems()
    }
    runtime.history = null
    mutableState.update { it.copy(activePlayback = null, playing = false, subtitleText = "", pendingAction = "") }
    if (active != null) {
        diagnosticsStore.record(
            "Playback", "Stopped",
            mapOf("playbackId" to active.playbackId, "reason" to resumeReason, "completed" to mediaCompleted),
        )
        runCatching { io { repository.stopPlayback(active.playbackId) } }
    }
}

/** The natural end: the next eligible item plays from where it was left, or the finish is recorded. */
internal fun AppViewModel.onPlaybackEnded() {
    // Once the player is left, the end starts nothing; Back cancels what the end started (its checkpoint keeps the finish).
    if (mutableState.value.screen != AppScreen.PLAYER) return
    val context = localPlayback.context
    val next = context.adjacent(1, ::eligibleContextVideo)
    localPlayback.start = viewModelScope.launch {
        if (next != null) {
            context.move(1, ::eligibleContextVideo)
            PlaybackCompletionResume(this@onPlaybackEnded, next).execute()
        } else {
            PlaybackCheckpointCompletion(this@onPlaybackEnded).execute()
            mutableState.update { it.copy(playing = false, message = "Finished.") }
        }
    }
}

/** A stream the player cannot read: playback stops where it is and the player offers Retry. */
internal fun AppViewModel.onPlaybackFailed(error: Exception) {
    val active = mutableState.value.activePlayback
    localPlayback.heartbeat?.cancel()
    localPlayback.ticker?.cancel()
    localPlayback.recovery?.cancel()
    localPlayback.failedMedia = active?.media ?: localPlayback.failedMedia
    diagnosticsStore.recordException("Playback", "StreamFailed", error, mapOf("playbackId" to active?.playbackId.orEmpty()))
    mutableState.update {
        it.copy(
            playing = false,
            pendingAction = "",
            playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.FAILED, "Playback stopped: the stream could not be read."),
        )
    }
}

/** "Retry": a new playback at the server for the same item, resumed at the last position. */
fun AppViewModel.retryPlayback(playWhenReady: Boolean = true) {
    val runtime = localPlayback
    val previous = mutableState.value.activePlayback
    val media = previous?.media ?: runtime.failedMedia ?: return
    if (previous == null || runtime.history == null) {
        play(media)
        return
    }
    val positionMs = mutableState.value.positionMs
    mutableState.update {
        it.copy(playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.RECOVERING), pendingAction = "retry")
    }
    runtime.recovery?.cancel()
    runtime.recovery = viewModelScope.launch {
        val active = try {
            io { repository.recreatePlayback(media) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthenticationExpiredException) {
            sessionExpired("playback_recovery")
            return@launch
        } catch (error: Exception) {
            diagnosticsStore.recordException("Playback", "RecoveryFailed", error)
            mutableState.update {
                it.copy(pendingAction = "", playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.FAILED, "The video could not be reconnected."))
            }
            return@launch
        }
        runCatching { io { repository.stopPlayback(previous.playbackId) } }
        diagnosticsStore.record("Playback", "Recovered", mapOf("from" to previous.playbackId, "to" to active.playbackId))
        runtime.failedMedia = null
        mutableState.update { it.copy(activePlayback = active, playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.RESUMED)) }
        loadPlayer(active, positionMs, playWhenReady)
        startHeartbeats(active)
        PlaybackRecoveryReset(this@retryPlayback, active).execute()
    }
}

fun AppViewModel.togglePlayback() {
    // After a failure the player is idle: playing again is a retry.
    if (mutableState.value.playbackRecovery.phase == PlaybackRecoveryPhase.FAILED) return retryPlayback()
    val player = localPlayback.player ?: return
    // The same state as the button's "Play" / "Pause" label.
    if (mutableState.value.playing) {
        player.pause()
    } else {
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.play()
    }
}

fun AppViewModel.seekPlayback(positionMs: Long) {
    val player = localPlayback.player ?: return
    val target = positionMs.coerceAtLeast(0)
    player.seekTo(target)
    mutableState.update { it.copy(positionMs = target) }
}

/** Whether next (+1) or previous (-1) has an eligible item in the order the player was opened from. */
fun AppViewModel.hasAdjacentMedia(direction: Int): Boolean =
    localPlayback.context.adjacent(direction, ::eligibleContextVideo) != null

/** Next (+1) or previous (-1): the current item is checkpointed and stopped, the other one plays. */
fun AppViewModel.playAdjacent(direction: Int) {
    val target = localPlayback.context.move(direction, ::eligibleContextVideo) ?: return
    viewModelScope.launch {
        checkpointPlayback(if (direction > 0) "next" else "previous")
        stopPlaybackInternal(resumeReason = if (direction > 0) "next" else "previous", mediaCompleted = false)
        play(target)
    }
}

/** "auto", "off" or a track id; the player reloads at the same position with that track. */
fun AppViewModel.chooseSubtitle(choice: String) {
    mutableState.update { it.copy(subtitleChoice = choice, subtitleText = "") }
    val active = mutableState.value.activePlayback ?: return
    val player = localPlayback.player ?: return
    syncPlaybackPosition()
    loadPlayer(active, mutableState.value.positionMs, playWhenReady = player.playWhenReady)
}

/** "Back" / "Back to Library": the position is checkpointed, the playback ended, the library shown. */
fun AppViewModel.leavePlayer() {
    localPlayback.start?.cancel()
    exitFullScreen()
    mutableState.update {
        it.copy(
            screen = if (it.returnScreen == AppScreen.PLAYER) AppScreen.LIBRARY else it.returnScreen,
            savedMomentsExpanded = false,
            playbackRecovery = PlaybackRecoveryView(),
        )
    }
    viewModelScope.launch {
        // A broken stream still stopped somewhere: that position is kept too.
        checkpointPlayback("leave")
        stopPlaybackInternal(resumeReason = "leave", mediaCompleted = false)
        localPlayback.failedMedia = null
    }
}

/** The app goes out of sight: the player pauses (which checkpoints). */
internal fun AppViewModel.pauseLocalPlayback() {
    localPlayback.player?.takeIf { it.playWhenReady }?.pause()
}

/** The session ended: the player goes without a last server call. */
internal fun AppViewModel.releaseLocalPlayback() {
    val runtime = localPlayback
    listOf(runtime.start, runtime.heartbeat, runtime.ticker, runtime.recovery).forEach { it?.cancel() }
    runtime.controls?.close()
    runtime.controls = null
    runtime.player?.release()
    runtime.player = null
    runtime.history = null
    runtime.failedMedia = null
    runtime.overlay?.exit()
}

/** The player's video surface, attached by the screen while it is shown. */
internal fun AppViewModel.attachVideoSurface(view: android.view.SurfaceView?) {
    val player = localPlayback.player ?: return
    if (view == null) player.clearVideoSurface() else player.setVideoSurfaceView(view)
}

private fun AppViewModel.overlay(): FullscreenOverlayController =
    localPlayback.overlay ?: FullscreenOverlayController(viewModelScope).also { controller ->
        localPlayback.overlay = controller
        viewModelScope.launch {
            controller.visible.collect { shown -> mutableState.update { it.copy(fullScreenControlsVisible = shown) } }
        }
    }

/** "Full screen": the system bars go (ObscuredMediaApp hands fullScreen to MainActivity) and the overlay hides. */
fun AppViewModel.enterFullScreen() {
    mutableState.update { it.copy(fullScreen = true) }
    overlay().enter()
}

/** "Exit full screen". */
fun AppViewModel.exitFullScreen() {
    localPlayback.overlay?.exit()
    mutableState.update { it.copy(fullScreen = false, fullScreenControlsVisible = false) }
}

/** A tap or key in full screen shows the overlay, which hides again after its delay. */
fun AppViewModel.fullScreenInteraction() {
    if (mutableState.value.fullScreen) overlay().interact()
}

fun AppViewModel.fullScreenFocusChanged(focused: Boolean) {
    if (mutableState.value.fullScreen) overlay().focusChanged(focused)
}
