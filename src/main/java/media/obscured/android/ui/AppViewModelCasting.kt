/*
 * Drives casting as AppViewModel extensions, all sharing mutableState for what the UI shows,
 * castStartOperations for the one start attempt in progress, and the castSelectionJob,
 * castStartJob, castPositionJob and castStateJob handles that later calls cancel or check. A start
 * runs through openCastPicker and selectCastTarget, then prepareCastOptions, then the optional
 * consent and resume prompts, which park their inputs in state until acceptBasicConsent or
 * confirmCastResume picks them up, then startCast and resumeOnReceiver. followBasicCast then polls
 * a UPnP renderer until finishCastItem moves on or cleanupUnavailableCast drops it. Remote
 * commands are serialised through the remoteCommands lock, and on a TV a collector waits for
 * secure-cast commands.
 */
package media.obscured.android.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import media.obscured.android.data.ApiException
import media.obscured.android.data.BasicCastCreated
import media.obscured.android.data.CastControlException
import media.obscured.android.data.CastEndDetector
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.CastSessionTransportException
import media.obscured.android.data.CastSettingsRequest
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.SecureCastCommand
import media.obscured.android.data.UpnpDescriptorVerificationException
import media.obscured.android.data.castCompatibility
import media.obscured.android.data.replaceCastSession
import media.obscured.android.data.requiresPlaintextConsent

// The cast jobs of AppViewModel: picker, receiver connection, consent, resume, start, remote
// control, end of item and the TV's secure-cast receiver side.

private fun CastTarget.deviceId() = id.removePrefix("cast:")

/**
 * Any attempt still open is closed as "superseded" before a new one begins. Without media, no
 * attempt begins, so the picker only connects a receiver.
 */
fun AppViewModel.openCastPicker(media: RemoteMedia? = null) {
    castStartOperations.current()?.let { finishCastStartOperation(it, "superseded", null) }
    media?.let { castStartOperations.begin(it.id) }
    initialiseGoogleCast()
    mutableState.update { it.copy(castPickerVisible = true, castPickerMedia = media, castDiscoveryFailureMessage = "", error = "") }
}

fun AppViewModel.closeCastPicker() {
    castDiscoveryJob?.cancel()
    val state = mutableState.value
    // The consent and resume prompts continue the same attempt after the picker hides, so the
    // attempt is only finished when neither is pending.
    if (state.consentTarget == null && state.castResumeMedia == null) {
        castStartOperations.current()?.let { finishCastStartOperation(it, "picker_closed", null) }
    }
    mutableState.update { it.copy(castPickerVisible = false) }
}

/** "Cast controls": the remote panel while a cast runs, otherwise the receiver picker. */
fun AppViewModel.showNowCasting() =
    if (mutableState.value.activeCast != null) mutableState.update { it.copy(nowCastingVisible = true) } else openCastPicker()

fun AppViewModel.hideNowCasting() = mutableState.update { it.copy(nowCastingVisible = false) }

/**
 * Probed devices are merged into the current discovery result, not substituted for it. A failure
 * leaves the discovery unchanged and only sets the failure message.
 */
fun AppViewModel.probeManualTv(address: String) {
    viewModelScope.launch {
        try {
            val devices = repository.probeManualAddress(address.trim())
            applyCastDiscovery(mutableState.value.castingDiscovery.copy(devices = devices))
            mutableState.update { it.copy(castDiscoveryFailureMessage = "") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticsStore.recordException("Casting", "ManualAddressFailed", error)
            // A description failure's message is its category code, not a sentence.
            val sentence = error.message.takeUnless { error is UpnpDescriptorVerificationException }
            mutableState.update { it.copy(castDiscoveryFailureMessage = sentence ?: "No TV answered at that address.") }
        }
    }
}

fun AppViewModel.selectCastTarget(target: CastTarget) {
    val media = mutableState.value.castPickerMedia
    // The open attempt is reused when it belongs to the same media, otherwise a new one begins.
    // begin may give null, and then no attempt is tracked. If attachReceiver gives null, the
    // attempt stays without a receiver.
    val operation = media?.let { item ->
        (castStartOperations.current()?.takeIf { it.mediaId == item.id } ?: castStartOperations.begin(item.id))
            ?.let { castStartOperations.attachReceiver(it.attemptId, target.id) ?: it }
    }
    // Stored so disconnectCastTarget can hand the connection job over while it is still running.
    castSelectionJob = viewModelScope.launch {
        when (target.protocol) {
            CastProtocol.UPNP_MEDIA_RENDERER -> {
                mutableState.update { it.beginReceiverConnection(target) }
                // UPnP renderers are handled entirely by SelectCastTargetSession, including any
                // move on to the cast options.
                SelectCastTargetSession(target, this@selectCastTarget, media, operation).run()
            }
            CastProtocol.GOOGLE_CAST -> {
                mutableState.update { it.beginReceiverConnection(target) }
                try {
                    val connected = SelectCastTargetConnected(target, this@selectCastTarget).run()
                    mutableState.update { it.completeReceiverConnection(connected, media) }
                    // The cast options only follow when the picker was opened for an item and an
                    // attempt exists. Otherwise the receiver is just remembered as connected.
                    if (media != null && operation != null) prepareCastOptions(connected, media, operation)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    diagnosticsStore.recordException("CastingSession", "ReceiverConnectFailed", error, mapOf("protocol" to "GOOGLE_CAST"))
                    mutableState.update { it.copy(castConnectingId = null, error = (error as? CastControlException)?.message ?: "Google Cast could not connect to this receiver.") }
                    markReceiverConnectionFailed(target.id, "Connection failed — Retry")
                    // The attempt ends here because a receiver that did not connect cannot carry
                    // on to consent or start.
                    operation?.let { finishCastStartOperation(it, "receiver_connect_failed", target) }
                }
            }
            else -> if (media != null && operation != null) {
                // Any other protocol, such as the authenticated Shield receiver, needs no
                // connection step and goes straight to the options.
                prepareCastOptions(target, media, operation)
            } else {
                // With no item chosen, the receiver is kept as connectedReceiver and the picker
                // closes with a prompt to pick a video.
                mutableState.update { it.copy(connectedReceiver = target, castPickerVisible = false, message = "Choose a video to play on ${target.name}.") }
            }
        }
    }
}

fun AppViewModel.disconnectCastTarget(target: CastTarget) {
    // The running cast is only disconnected when it plays on this same receiver.
    val active = mutableState.value.activeCast?.takeIf { it.target.id == target.id }
    // Position polling stops before the disconnect, so the poller does not keep reading a receiver
    // being torn down.
    castPositionJob?.cancel()
    mutableState.update { it.copy(castDisconnecting = true) }
    viewModelScope.launch {
        runCatching { disconnectCastingSession(active, castSelectionJob, null, null, castStartJob, null, castStartJob?.isActive == true, target) }
            .onFailure { diagnosticsStore.recordException("CastingSession", "DisconnectFailed", it) }
        // connectedReceiver is cleared for this target even when the disconnect failed. A
        // different connected receiver is kept.
        mutableState.update { it.copy(connectedReceiver = it.connectedReceiver?.takeIf { r -> r.id != target.id }, nowCastingVisible = false) }
    }
}

/**
 * Only the entry whose id matches is marked failed. Every other target keeps its connection state.
 */
internal fun AppViewModel.markReceiverConnectionFailed(deviceId: String, detail: String) = mutableState.update { state ->
    state.copy(
        castConnectingId = null,
        castTargets = state.castTargets.map { if (it.id == deviceId) it.copy(connection = ReceiverConnection.FAILED, statusText = detail) else it },
    )
}

internal fun AppViewModel.finishCastStartOperation(operation: CastStartOperation, outcome: String, target: CastTarget?) {
    // The diagnostic record is built inside finish's callback, which supplies the stage the
    // attempt had reached.
    castStartOperations.finish(operation.attemptId) {
        diagnosticsStore.record("CastingSession", "StartOperationFinished", mapOf("outcome" to outcome, "stage" to it.stage) + castReceiverDiagnosticDetails(target))
    }
}

/** Consent before the first unencrypted TV stream, then the resume question, then the start. */
internal suspend fun AppViewModel.prepareCastOptions(receiver: CastTarget, media: RemoteMedia, operation: CastStartOperation) {
    castStartOperations.transition(operation.attemptId, "options")
    // Shield receivers skip the settings check and the plaintext consent and go straight to the
    // resume question.
    if (receiver.protocol != CastProtocol.AUTHENTICATED_SHIELD) {
        val settings = try {
            repository.castSettings()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return castStartFailed(receiver, operation, "Checking cast settings", error)
        }
        // When consent is needed, the flow stops here with the target and media parked in state,
        // and acceptBasicConsent continues it. Targets without a renderer, such as Google Cast,
        // pass an empty MIME list to the compatibility check.
        if (requiresPlaintextConsent(settings)) {
            val warning = castCompatibility(media.container, media.videoCodec, media.audioCodec, receiver.renderer?.supportedMimeTypes.orEmpty()).warning
            mutableState.update { it.copy(castSettings = settings, consentTarget = receiver, consentMedia = media, castCompatibilityWarning = warning) }
            return
        }
        mutableState.update { it.copy(castSettings = settings) }
    }
    offerCastResume(receiver, media, operation)
}

private fun AppViewModel.offerCastResume(receiver: CastTarget, media: RemoteMedia, operation: CastStartOperation) {
    // The resume question is only asked for an unfinished item with a saved position.
    // connectedReceiver is set because confirmCastResume reads the target back from it.
    if (media.resumePositionMs > 0 && !media.completed) {
        mutableState.update { it.copy(castResumeMedia = media, connectedReceiver = receiver) }
    } else {
        // Anything else starts at position 0, in castStartJob so stopCasting can pass the pending
        // start on.
        castStartJob = viewModelScope.launch { startCast(receiver, media, 0, operation) }
    }
}

fun AppViewModel.acceptBasicConsent() {
    val state = mutableState.value
    // Both consent fields must still be set. If cancelBasicConsent cleared them first, nothing
    // happens.
    val target = state.consentTarget ?: return
    val media = state.consentMedia ?: return
    mutableState.update { it.copy(castConsentSaving = true) }
    viewModelScope.launch {
        try {
            // Both consent flags are set, sendRealTitle is kept as it was, and this receiver's
            // name is stored as the last receiver.
            val saved = repository.updateCastSettings(CastSettingsRequest(true, true, state.castSettings.sendRealTitle, target.name))
            mutableState.update { it.copy(castSettings = saved, consentTarget = null, consentMedia = null, castConsentSaving = false) }
            // The flow only continues if an attempt is still open. A finished or superseded
            // attempt leaves consent saved but starts nothing.
            castStartOperations.current()?.let { offerCastResume(target, media, it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The consent fields stay set on failure, so the prompt keeps its target and media.
            mutableState.update { it.copy(castConsentSaving = false) }
            castStartOperations.current()?.let { castStartFailed(target, it, "Saving consent", error) }
        }
    }
}

fun AppViewModel.cancelBasicConsent() {
    castStartOperations.current()?.let { finishCastStartOperation(it, "consent_cancelled", mutableState.value.consentTarget) }
    mutableState.update { it.copy(consentTarget = null, consentMedia = null, castConsentSaving = false) }
}

fun AppViewModel.confirmCastResume(fromStart: Boolean) {
    val state = mutableState.value
    val media = state.castResumeMedia ?: return
    val target = state.connectedReceiver ?: return
    // The resume media, the target and an open attempt are all required. Missing any of them
    // ignores the answer.
    val operation = castStartOperations.current() ?: return
    mutableState.update { it.copy(castResumeMedia = null) }
    // fromStart sends 0, and a position of 0 also makes startCast open the playback history with
    // startFromBeginning.
    castStartJob = viewModelScope.launch { startCast(target, media, if (fromStart) 0 else media.resumePositionMs, operation) }
}

fun AppViewModel.cancelCastResume() {
    castStartOperations.current()?.let { finishCastStartOperation(it, "resume_cancelled", mutableState.value.connectedReceiver) }
    mutableState.update { it.copy(castResumeMedia = null) }
}

fun AppViewModel.revokeCastingConsent() {
    viewModelScope.launch {
        try {
            // Both consent flags and sendRealTitle are switched off, and the stored last receiver
            // is kept.
            val saved = repository.updateCastSettings(CastSettingsRequest(false, false, false, mutableState.value.castSettings.lastReceiver))
            mutableState.update { it.copy(castSettings = saved, message = "Unencrypted TV streaming permission revoked.") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticsStore.recordException("Casting", "RevokeConsentFailed", error)
            mutableState.update { it.copy(error = "The permission could not be revoked. Check the server connection.") }
        }
    }
}

private fun AppViewModel.castStartFailed(target: CastTarget, operation: CastStartOperation, stage: String, error: Exception, responsive: Boolean? = null) {
    val api = error as? ApiException
    val transport = error as? CastSessionTransportException
    // Errors that are neither ApiException nor CastSessionTransportException reach the classifier
    // with null status, code and header flags, and timedOut false.
    val failure = classifyCastFailure(stage, responsive, api?.status, api?.code, transport?.requestHeadersSent, transport?.responseHeadersReceived, transport?.timedOut ?: false)
    diagnosticsStore.recordException("CastingSession", "StartFailed", error, mapOf("stage" to stage, "layer" to failure.layer.name))
    mutableState.update { it.copy(castStage = "Casting failed", error = failure.message) }
    finishCastStartOperation(operation, "failed", target)
}

/**
 * Starts [media] on [target] through the server's cast session (a secure receiver gets a command
 * instead), replacing a cast already running, and seeks to [positionMs] once the TV plays.
 */
internal suspend fun AppViewModel.startCast(target: CastTarget, media: RemoteMedia, positionMs: Long, operation: CastStartOperation) {
    // Tags the diagnostics that follow with this attempt's id.
    diagnosticsStore.castAttemptId = operation.attemptId
    castStartOperations.transition(operation.attemptId, "starting")
    // Advanced as each step begins, so that a failure is classified by the step it happened in.
    // The load lambda sets "Launching media".
    var stage = "Preparing media"
    // Set once replaceCastSession returns, so cancellation before that point revokes nothing.
    var created: BasicCastCreated? = null
    mutableState.update { it.copy(castStage = stage, error = "") }
    try {
        // The Shield path sends a single command and keeps no session, so no ActiveCast or
        // position job is created.
        if (target.protocol == CastProtocol.AUTHENTICATED_SHIELD) {
            repository.sendSecureCast(target.id.removePrefix("shield:"), media.id, positionMs)
            mutableState.update { it.copy(castStage = "Sent to ${target.name}", message = "Playing on ${target.name}.", castPickerVisible = false, castPickerMedia = null, castingUsed = true) }
            return finishCastStartOperation(operation, "started", target)
        }
        // Captured before the replacement, so the cleanup lambda stops the cast that was running
        // when this start began.
        val previous = mutableState.value.activeCast
        val sendRealTitle = mutableState.value.castSettings.sendRealTitle
        // The previous session's cleanup, the clearing of state, the creation of the new session,
        // loading it onto the receiver and revoking it are handed to replaceCastSession as
        // separate steps.
        val session = replaceCastSession(
            cleanupPrevious = { StartBasicCastInternalCleanup(previous, this, target).execute() },
            clearPrevious = {
                castPositionJob?.cancel()
                mutableState.update { it.copy(activeCast = null) }
            },
            create = {
                if (target.protocol == CastProtocol.GOOGLE_CAST) {
                    repository.createBasicCast(media, target.receiverIp, target.name, sendRealTitle, operation.attemptId, provider = "cast")
                } else {
                    // A non-Google target without a renderer throws IllegalArgumentException here,
                    // which reaches castStartFailed.
                    repository.createBasicCast(media, requireNotNull(target.renderer), sendRealTitle, operation.attemptId)
                }
            },
            load = {
                stage = "Launching media"
                if (target.protocol == CastProtocol.GOOGLE_CAST) repository.prepareGoogleCast(target.deviceId(), it) else repository.prepareBasicCast(requireNotNull(target.renderer), it)
            },
            revokeNew = { BasicCastRevocation(this, it).execute() },
        ).also { created = it }
        // The item's checkpoints go to a history session of its own; "Start from beginning" starts it at 0.
        castPlaybackCheckpoint = runCatching { repository.beginPlaybackHistory(media.id, startFromBeginning = positionMs == 0L) }.getOrNull()
        // The history session opens before seeking. A failure to open it leaves
        // castPlaybackCheckpoint null without stopping the cast.
        stage = "Starting playback"
        val outcome = resumeOnReceiver(target, positionMs)
        // Volume is 0 for Google Cast targets or when the renderer does not answer.
        val volume = target.renderer?.let { runCatching { repository.basicCastVolume(it) }.getOrNull() } ?: 0f
        // Previous and next are found by searching forward in the library list and in its reversed
        // view from this media id.
        val queue = mutableState.value.media
        val active = ActiveCast(
            target, media, session,
            positionMs = outcome.positionMs,
            durationMs = session.durationMs.takeIf { it > 0 } ?: media.durationMs,
            seekable = session.seekable,
            volume = volume,
            previousAvailable = nextCastItem(queue.asReversed(), media.id, target.protocol) != null,
            nextAvailable = nextCastItem(queue, media.id, target.protocol) != null,
        )
        mutableState.update {
            it.copy(
                activeCast = active, nowCastingVisible = true, castPickerVisible = false, castPickerMedia = null, castingUsed = true,
                castStage = "Playing on ${target.name}", message = outcome.reason, error = "",
            )
        }
        finishCastStartOperation(operation, "started", target)
        // Only renderer-based casts are polled here. followBasicCast returns at once without a
        // renderer anyway.
        if (target.protocol != CastProtocol.GOOGLE_CAST) castPositionJob = viewModelScope.launch { followBasicCast(active) }
    } catch (error: CancellationException) {
        // NonCancellable lets the revoke of a session already created finish even though this
        // coroutine is being cancelled.
        withContext(NonCancellable) { StartBasicCastRevoke({ created }, this@startCast).run() }
        finishCastStartOperation(operation, "cancelled", target)
        throw error
    } catch (error: Exception) {
        // Whether the renderer still answers a transport-state query feeds the failure
        // classification. It is null for targets without a renderer.
        val responsive = target.renderer?.let { runCatching { repository.basicCastTransportState(it) }.isSuccess }
        castStartFailed(target, operation, stage, error, responsive)
    }
}

/** Waits for the TV to play, then seeks to the resume position in a few tries; a refusal leaves it at the start. */
internal suspend fun AppViewModel.resumeOnReceiver(target: CastTarget, positionMs: Long): CastResumeOutcome {
    // A position of 0 or less needs no seek and reports the start without a fallback reason.
    if (positionMs <= 0) return CastResumeOutcome(0, false)
    val renderer = target.renderer
    if (renderer != null) {
        // Errors count as not playing. When the wait times out, the seek tries still run.
        withTimeoutOrNull(CastTimingPolicy.rendererReadinessMaximumMs) {
            while (runCatching { repository.basicCastTransportState(renderer) }.getOrNull() != "PLAYING") delay(CastTimingPolicy.rendererReadinessPollMs)
        }
    }
    // The pause grows linearly after each failed try. With a base of 500 ms, the pauses are 500
    // ms, 1000 ms, 1500 ms, and one also follows the last try.
    repeat(CastTimingPolicy.resumeAttempts) { attempt ->
        val seeked = runCatching {
            if (renderer != null) repository.seekBasicCast(renderer, positionMs) else repository.seekGoogleCast(target.deviceId(), positionMs)
        }
        if (seeked.isSuccess) return CastResumeOutcome(positionMs, false)
        delay(CastTimingPolicy.resumeBackoffBaseMs * (attempt + 1))
    }
    // startCast shows this reason as the message and stores position 0 in the ActiveCast.
    return CastResumeOutcome(0, true, "The TV did not accept the resume position, so the video plays from the beginning.")
}

/** Position follows the renderer; the natural end moves to the next item; a TV that stops answering is cleaned up. */
private suspend fun AppViewModel.followBasicCast(cast: ActiveCast) {
    val renderer = cast.target.renderer ?: return
    val detector = CastEndDetector()
    var failures = 0
    while (true) {
        // Polls once a second.
        delay(1_000)
        // Stops quietly once the active cast is cleared or replaced by one with a different basic
        // session id.
        val current = mutableState.value.activeCast?.takeIf { it.basicSession?.id == cast.basicSession?.id } ?: return
        try {
            val status = repository.basicCastTransportStatus(renderer)
            val position = repository.basicCastPosition(renderer)
            // Only consecutive failures count, so one good poll resets the count of three.
            failures = 0
            // The session check is repeated inside the update, since the cast may have changed
            // while the two requests ran.
            mutableState.update { state ->
                state.copy(activeCast = state.activeCast?.takeIf { it.basicSession?.id == cast.basicSession?.id }?.let {
                    // TRANSITIONING counts as playing. A duration of 0 from the renderer keeps the
                    // known duration.
                    it.copy(playing = status.state in setOf("PLAYING", "TRANSITIONING"), positionMs = position.positionMs, durationMs = position.durationMs.takeIf { d -> d > 0 } ?: it.durationMs)
                })
            }
            // The detector keeps state across polls. When it reports the natural end, the move to
            // the next item runs as castStartJob and this poller ends.
            if (detector.observe(status, position)) {
                castStartJob = viewModelScope.launch { finishCastItem(current) }
                return
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The third consecutive failure ends the loop through cleanupUnavailableCast.
            if (++failures >= 3) return cleanupUnavailableCast(current, "receiver_unreachable")
        }
    }
}

internal suspend fun AppViewModel.finishCastItem(cast: ActiveCast) {
    checkpointCastPlayback("cast_completed", cast)
    // The next castable item follows the finished one in the library list and plays on the same
    // target from 0.
    val next = nextCastItem(mutableState.value.media, cast.media.id, cast.target.protocol)
    val operation = next?.let { castStartOperations.begin(it.id) }
    // When there is no next item, or no attempt could begin for it, casting stops and the panel
    // hides.
    if (next != null && operation != null) {
        startCast(cast.target, next, 0, operation)
    } else {
        finishStopCasting(cast, cast.target, null)
        mutableState.update { it.copy(nowCastingVisible = false) }
    }
}

internal suspend fun AppViewModel.cleanupUnavailableCast(active: ActiveCast, reason: String) {
    diagnosticsStore.record("CastingSession", "ReceiverUnavailable", mapOf("reason" to reason))
    checkpointCastPlayback("cast_end", active)
    // A failing stop is ignored, so state is still cleared for a receiver that no longer answers.
    runCatching { CastTransportStop(active.basicSession?.id.orEmpty(), this).execute() }
    castPlaybackCheckpoint = null
    // The receiver is shown as disconnected and the active cast is dropped.
    mutableState.update { it.withDisconnectedReceiver(active.target).copy(activeCast = null, nowCastingVisible = false) }
}

private fun AppViewModel.castCommand(command: suspend (ActiveCast) -> Unit) {
    // Does nothing without a running cast. The command acts on the cast as it was when called.
    val active = mutableState.value.activeCast ?: return
    viewModelScope.launch {
        try {
            // The lock runs commands one after another, so quick taps reach the TV in order.
            remoteCommands.withLock { command(active) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticsStore.recordException("CastingSession", "RemoteCommandFailed", error)
            mutableState.update { it.copy(error = "The TV did not accept the command.") }
        }
    }
}

fun AppViewModel.toggleCastPlayback() = castCommand { cast ->
    if (cast.target.protocol == CastProtocol.GOOGLE_CAST) {
        if (cast.playing) repository.pauseGoogleCast(cast.target.deviceId()) else repository.playGoogleCast(cast.target.deviceId())
    } else {
        cast.target.renderer?.let { if (cast.playing) repository.pauseBasicCast(it) else repository.playBasicCast(it) }
    }
    // State flips from the snapshot only after the command returns. A throwing command leaves it
    // unchanged.
    mutableState.update { it.copy(activeCast = it.activeCast?.copy(playing = !cast.playing)) }
}

fun AppViewModel.seekCast(positionMs: Long) = castCommand { runSeekBasicCast(it, positionMs) }

fun AppViewModel.seekCastBy(deltaMs: Long) = castCommand { runSeekCastBy(it, deltaMs) }

fun AppViewModel.adjustCastVolume(delta: Float) = castCommand { adjustCastVolumeBy(delta, it) }

fun AppViewModel.toggleCastMute() = castCommand { cast ->
    if (cast.target.protocol == CastProtocol.GOOGLE_CAST) {
        repository.setGoogleCastMute(cast.target.deviceId(), !cast.muted)
    } else {
        cast.target.renderer?.let { repository.setBasicCastMute(it, !cast.muted) }
    }
    mutableState.update { it.copy(activeCast = it.activeCast?.copy(muted = !cast.muted)) }
}

/** Previous (-1) or next (1) castable item of the library list, replacing the running cast. */
fun AppViewModel.castAdjacent(direction: Int) {
    val cast = mutableState.value.activeCast ?: return
    // For direction < 0, the reversed list turns "next in list" into the previous item.
    val items = mutableState.value.media.let { if (direction < 0) it.asReversed() else it }
    val item = nextCastItem(items, cast.media.id, cast.target.protocol) ?: return
    // No attempt could begin, so nothing changes.
    val operation = castStartOperations.begin(item.id) ?: return
    castStartJob = viewModelScope.launch {
        checkpointCastPlayback("cast_next", cast)
        startCast(cast.target, item, 0, operation)
    }
}

fun AppViewModel.stopCasting() {
    val active = mutableState.value.activeCast
    // Without a running cast, the connected receiver is the one stopped. With neither, nothing
    // happens.
    val target = active?.target ?: mutableState.value.connectedReceiver ?: return
    // Read before launching, so the start job running at the time of the call is the one passed
    // on.
    val pending = castStartJob
    viewModelScope.launch {
        finishStopCasting(active, target, pending)
        mutableState.update { it.copy(nowCastingVisible = false) }
    }
}

fun AppViewModel.onGoogleCastPickerPressed() {
    diagnosticsStore.record("GoogleCastUi", "PickerPressed")
    initialiseGoogleCast()
}

/** Google Cast SDK session state is followed from the first use of Google Cast on. */
private fun AppViewModel.initialiseGoogleCast() {
    repository.initialiseGoogleCast()
    // The null check lets the state collector launch only once, however often the picker opens.
    if (castStateJob == null) castStateJob = viewModelScope.launch { repository.castProviderState.collect(CastStateCollector(this@initialiseGoogleCast)) }
}

fun AppViewModel.onGoogleCastUiSetupStarted() = mutableState.update { it.copy(castUiStatus = "Setting up") }

fun AppViewModel.onGoogleCastUiSetupSucceeded(setupPath: String, detail: String) {
    diagnosticsStore.record("GoogleCastUi", "SetupSucceeded", mapOf("setupPath" to setupPath, "detail" to detail))
    mutableState.update { it.copy(castUiStatus = "Available") }
}

/**
 * The message is recorded as the error category and shown in the status.
 */
fun AppViewModel.onGoogleCastUiSetupFailed(message: String) {
    diagnosticsStore.record("GoogleCastUi", "SetupFailed", mapOf("errorCategory" to message))
    mutableState.update { it.copy(castUiStatus = "Unavailable ($message)") }
}

/** In TV mode, once signed in, the commands sent to this receiver. */
internal fun AppViewModel.startCastCollectors() {
    viewModelScope.launch {
        // Receiving runs only on a TV and outside the connection and login screens.
        mutableState.map { it.isTV && it.screen !in setOf(AppScreen.CONNECTION, AppScreen.LOGIN) }
            .distinctUntilChanged()
            .collectLatest { if (it) receiveSecureCasts() }
    }
}

private suspend fun AppViewModel.receiveSecureCasts() {
    while (true) {
        try {
            // A null command just starts the next wait.
            repository.waitSecureCastCommand()?.let { playSecureCastCommand(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticsStore.recordException("SecureCast", "CommandWaitFailed", error)
            // Waits five seconds after a failure, so a server that keeps failing is not hammered.
            delay(5_000)
        }
    }
}

private suspend fun AppViewModel.playSecureCastCommand(command: SecureCastCommand) {
    // Looks in the loaded list first, then in the full catalogue. An id found in neither is
    // ignored.
    val media = mutableState.value.media.firstOrNull { it.id == command.assetId }
        ?: repository.catalogue().firstOrNull { it.id == command.assetId } ?: return
    // The phone's position becomes the resume position, and 0 means play from the beginning.
    play(media.copy(resumePositionMs = command.positionMs), startFromBeginning = command.positionMs == 0L)
    mutableState.update { it.copy(message = "Playing from your phone.") }
}
