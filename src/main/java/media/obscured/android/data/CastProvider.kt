/*
 * Connects the app to a Google Cast receiver, loads a stream onto it, controls playback and
 * publishes the receiver's status. initialise registers a session listener once. Start and resume
 * events then record the session and its RemoteMediaClient, attach a media callback, build a
 * CastingDevice and call onSessionEstablished; end and failure events detach and call
 * onSessionEnded. The media callback folds client status into the state flow. Control calls first
 * find the current session through currentSession, which returns null unless its device id matches
 * the given one. loadedContentId, set by load, decides whether playing media counts as this
 * provider's.
 */
package media.obscured.android.data

import android.content.Context

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

import java.net.Inet4Address

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CastProvider(
    context: Context,
    private val diagnostics: DiagnosticsStore,
) : ReceiverPlayback<BasicCastCreated> {
    private val appContext = context.applicationContext
    /**
     * Session events replace this whole state, and status updates copy it; callers see only the
     * read-only state view.
     */
    private val mutableState = MutableStateFlow(CastProviderState())
    val state: StateFlow<CastProviderState> = mutableState
    var onSessionEstablished: (CastingDevice) -> Unit = {}
    var onSessionEnded: (String) -> Unit = {}
    /**
     * The session and client that mediaCallback is registered on; sessionEvent compares sessions
     * by identity to ignore endings of other sessions.
     */
    private var observedSession: CastSession? = null
    private var observedClient: RemoteMediaClient? = null
    /**
     * Stops initialise from adding the listener twice, and lets close skip removal if it was never
     * added.
     */
    private var listening = false
    /**
     * Holds the stream URL of the last load; while it is null, no media counts as owned, so
     * playing and finished stay false.
     */
    private var loadedContentId: String? = null

    /**
     * Any throwable, such as getSharedInstance failing, is recorded and yields false. A session
     * that is already connected is replayed as SessionResumed, so state fills in without waiting
     * for a callback.
     */
    fun initialise(): Boolean = try {
        val manager = CastContext.getSharedInstance(appContext).sessionManager
        if (!listening) {
            manager.addSessionManagerListener(sessionListener, CastSession::class.java)
            listening = true
            manager.currentCastSession?.takeIf(CastSession::isConnected)?.also { sessionEvent("SessionResumed", it) }
        }
        true
    } catch (throwable: Throwable) {
        diagnostics.recordException("CastingDiscovery", "GoogleCastInitialisationFailed", throwable)
        diagnostics.record("CastingDiscovery", "GoogleCastUnavailable", mapOf("provider" to "google_cast", "outcome" to "unavailable"))
        false
    }

    fun disconnect() {
        // Passing true also asks to stop casting on the receiver; the resulting end event arrives
        // through sessionListener.
        CastContext.getSharedInstance(appContext).sessionManager.endCurrentSession(true)
    }

    fun close() {
        observedClient?.unregisterCallback(mediaCallback)
        if (listening) CastContext.getSharedInstance(appContext).sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
        // Resetting the flag lets a later initialise register the listener again.
        listening = false
    }

    /**
     * Shows no picker itself; it waits on the main thread for the user's system selection. It
     * polls every 150 ms, for up to 20 s, for a connected session on expectedDeviceId that has a
     * usable receiver IP. On timeout or any other failure it records the stage reached and
     * rethrows.
     */
    suspend fun selectAndConnect(expectedDeviceId: String): String = withContext(Dispatchers.Main.immediate) {
        diagnostics.record("CastingSession", "RouteSelectionStart", mapOf("protocol" to "GOOGLE_CAST"))
        var stage = "RouteSelectionStart"
        try {
            // Called only so that the call throws early if the Cast framework is unavailable.
            CastContext.getSharedInstance(appContext)
            diagnostics.record("CastingSession", "RouteSelectionResult", mapOf("outcome" to "awaiting_system_selection"))
            stage = "ConnectStarted"
            diagnostics.record("CastingSession", "ConnectStarted", mapOf("protocol" to "GOOGLE_CAST"))
            val selected = withTimeout(20_000) {
                var address: String? = null
                // The loop keeps polling while the session is connected but its address is
                // rejected, for example a non-IPv4 address, until the timeout throws.
                while (address == null) {
                    currentSession(expectedDeviceId)
                        ?.takeIf(CastSession::isConnected)
                        ?.also { _ -> address = selectedReceiverIp(expectedDeviceId) }
                    if (address == null) delay(150)
                }
                checkNotNull(address)
            }
            diagnostics.record("CastingSession", "RouteSelectionResult", mapOf("outcome" to "selected", "routeSelected" to true))
            diagnostics.record("CastingSession", "ConnectResult", mapOf("outcome" to "connected", "protocol" to "GOOGLE_CAST"))
            diagnostics.record("CastingSession", "SessionCreated", mapOf("protocol" to "GOOGLE_CAST"))
            return@withContext selected
        } catch (throwable: Throwable) {
            diagnostics.recordException("CastingSession", "ConnectFailed", throwable, mapOf("failedStage" to stage, "protocol" to "GOOGLE_CAST"))
            throw throwable
        }
    }


    /**
     * Returns null when no matching connected session exists, when the address is not IPv4, or
     * when isPrivateOrLinkLocal rejects it.
     */
    fun selectedReceiverIp(expectedDeviceId: String): String? = currentSession(expectedDeviceId)
        ?.takeIf(CastSession::isConnected)
        ?.castDevice
        ?.inetAddress
        ?.let { address -> address as? Inet4Address }
        ?.takeIf(::isPrivateOrLinkLocal)
        ?.hostAddress

    override suspend fun loadMedia(endpoint: String, created: BasicCastCreated): Unit = load(endpoint, created)

    /**
     * validateCastStreamAddress runs first, so a rejected URL throws before loadedContentId
     * changes. The URL doubles as the content id that later status checks compare against.
     * Playback starts automatically from 0 as a buffered stream.
     */
    suspend fun load(expectedDeviceId: String, cast: BasicCastCreated) {
        validateCastStreamAddress(cast.streamUrl)
        // Set before the load is awaited, so status updates that arrive during loading already
        // count the media as owned.
        loadedContentId = cast.streamUrl
        diagnostics.record(
            "CastingSession",
            "MediaLoadStarted",
            mapOf("protocol" to "GOOGLE_CAST"),
        )
        // currentClient throws CastControlException when no session matches expectedDeviceId.
        currentClient(expectedDeviceId).load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(
                    MediaInfo.Builder(cast.streamUrl)
                        .setContentType(cast.mimeType)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC).apply {
                            putString(MediaMetadata.KEY_TITLE, cast.title)
                        })
                        .build(),
                )
                .setAutoplay(true)
                .setCurrentTime(0)
                .build(),
        ).awaitResult()
        // Google Cast load acceptance is not receiver playback proof.
        diagnostics.record(
            "CastingSession",
            "MediaLoadResult",
            mapOf("protocol" to "GOOGLE_CAST", "outcome" to "accepted"),
        )
        diagnostics.record("Casting", "GoogleCastLoaded", mapOf("protocol" to "GoogleCast", "receiverClass" to "CastVideo", "outcome" to "accepted_not_playback_proof"))
    }

    /**
     * Each control resolves the client again, so it fails with CastControlException once the
     * session is gone or belongs to another device.
     */
    override suspend fun play(endpoint: String) {
        currentClient(endpoint).play().awaitResult()
    }
    override suspend fun pause(endpoint: String) {
        currentClient(endpoint).pause().awaitResult()
    }
    override suspend fun seek(endpoint: String, positionMs: Long) {
        currentClient(endpoint)
            .seek(MediaSeekOptions.Builder().setPosition(positionMs.coerceAtLeast(0)).build())
            .awaitResult()
    }
    override suspend fun stop(endpoint: String) {
        currentClient(endpoint).stop().awaitResult()
    }
    override suspend fun setVolume(endpoint: String, level: Double) {
        // NaN or infinite levels throw IllegalArgumentException; finite ones are clamped, so 1.4
        // becomes 1.0.
        require(level.isFinite())
        currentSession(endpoint)?.takeIf(CastSession::isConnected)?.setVolume(level.coerceIn(0.0, 1.0)) ?: throw CastControlException("The TV is no longer connected.")
    }

    /**
     * Unlike the other controls, this neither suspends nor awaits a result.
     */
    fun setMute(endpoint: String, muted: Boolean) {
        currentSession(endpoint)?.takeIf(CastSession::isConnected)?.setMute(muted) ?: throw CastControlException("The TV is no longer connected.")
    }

    /**
     * Reports false when no matching session exists, so the caller cannot tell this apart from
     * unmuted.
     */
    fun muted(endpoint: String): Boolean = currentSession(endpoint)?.isMute == true

    /**
     * Records Disconnected and returns null when no connected matching session exists, but returns
     * null without a record when the session lacks a media client.
     */
    fun position(expectedDeviceId: String): CastPosition? {
        val session = currentSession(expectedDeviceId)?.takeIf(CastSession::isConnected)
        if (session == null) {
            diagnostics.record("CastingSession", "Disconnected", mapOf("protocol" to "GOOGLE_CAST"))
            return null
        }
        val client = session.remoteMediaClient ?: return null
        diagnostics.record("CastingSession", "PlaybackState", mapOf("protocol" to "GOOGLE_CAST", "sessionState" to if (client.isPlaying) "playing" else "connected_not_playing"))
        return CastPosition(client.approximateStreamPosition, client.streamDuration)
    }

    fun isPlaying(expectedDeviceId: String): Boolean {
        val client = currentSession(expectedDeviceId)?.remoteMediaClient ?: return false
        // Media started on the same receiver by another sender reports false, because its content
        // id differs from loadedContentId.
        return client.isPlaying && loadedContentId != null && client.mediaInfo?.contentId == loadedContentId
    }

    private fun currentClient(endpoint: String): RemoteMediaClient = currentSession(endpoint)?.remoteMediaClient
        ?: throw CastControlException("Select this receiver in the Google Cast picker, then try again.")

    /**
     * Start failure and resume failure both map to SessionFailed; a suspension passes its reason
     * code where the others pass an error code.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = sessionEvent("SessionStarting", session)
        override fun onSessionStarted(session: CastSession, sessionId: String) = sessionEvent("SessionStarted", session)
        override fun onSessionStartFailed(session: CastSession, code: Int) = sessionEvent("SessionFailed", session, code)
        override fun onSessionEnding(session: CastSession) = sessionEvent("SessionEnding", session)
        override fun onSessionEnded(session: CastSession, code: Int) = sessionEvent("SessionEnded", session, code)
        override fun onSessionResuming(session: CastSession, sessionId: String) = sessionEvent("SessionResuming", session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = sessionEvent("SessionResumed", session)
        override fun onSessionResumeFailed(session: CastSession, code: Int) = sessionEvent("SessionFailed", session, code)
        override fun onSessionSuspended(session: CastSession, reason: Int) = sessionEvent("SessionSuspended", session, reason)
    }

    private val mediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val client = observedClient ?: return
            // Owned only when the receiver's current content id equals the URL this provider
            // loaded.
            val ownedMedia = loadedContentId != null && client.mediaInfo?.contentId == loadedContentId
            // Branch order matters: unowned media that is playing is not counted as playing, so it
            // falls through to paused, buffering, loading or idle.
            val playbackState = when {
                client.isPlaying && ownedMedia -> "playing"
                client.isPaused -> "paused"
                client.isBuffering -> "buffering"
                client.isLoadingNextItem -> "loading"
                else -> "idle"
            }
            mutableState.value = mutableState.value.copy(
                stage = playbackState,
                playing = client.isPlaying && ownedMedia,
                positionMs = client.approximateStreamPosition,
                durationMs = client.streamDuration,
                volume = observedSession?.volume ?: 0.0,
                finished = ownedMedia && client.mediaStatus?.idleReason == MediaStatus.IDLE_REASON_FINISHED,
            )
            diagnostics.record("CastingSession", "PlaybackStateChanged", mapOf("state" to playbackState, "idleReason" to client.mediaStatus?.idleReason))
        }
    }

    private fun sessionEvent(stage: String, session: CastSession, error: Int? = null) {
        diagnostics.record("CastingSession", stage, mapOf("statusCode" to error))
        // A session other than the observed one ended; keep the observed state.
        if (stage in setOf("SessionEnded", "SessionFailed") && observedSession != null && observedSession !== session) {
            onSessionEnded(session.castDevice?.deviceId.orEmpty())
            return
        }
        // Every other event starts from a fresh state holding only stage and deviceId; endpoint
        // and playback fields come back only through the copies below.
        mutableState.value =
            CastProviderState(
                stage = stage,
                deviceId = session.castDevice?.deviceId.orEmpty(),
            )
        if (stage == "SessionStarted" || stage == "SessionResumed") {
            // Unregistering from the previous client before switching stops a stale client from
            // pushing its status into state.
            observedClient?.unregisterCallback(mediaCallback)
            observedSession = session
            observedClient = session.remoteMediaClient
            observedClient?.registerCallback(mediaCallback)
            val device = session.castDevice
            // The address must be IPv4 and pass isSafeLocalReceiver. Without it, no descriptor is
            // built and onSessionEstablished is not called, though the media callback is still
            // registered.
            val address = device?.inetAddress?.let { it as? Inet4Address }?.takeIf(::isSafeLocalReceiver)?.hostAddress
            if (device != null && address != null && session.isConnected) {
                val descriptor = CastingDevice(
                    id = "cast:${device.deviceId}",
                    nativeId = device.deviceId,
                    name = device.friendlyName,
                    category = "Google Cast",
                    protocol = CastProtocol.GOOGLE_CAST,
                    state = CastDeviceState.READY_TO_CAST,
                    reason = "Connected in Google Cast",
                    receiverIp = address,
                    selected = true,
                )
                diagnostics.protect(descriptor.name)
                onSessionEstablished(descriptor)
                mutableState.value = mutableState.value.copy(endpoint = descriptor)
            }
            // An immediate status read fills the playback fields that the fresh state above
            // cleared.
            mediaCallback.onStatusUpdated()
        }
        // Reached for the observed session or when no session was observed; both clear the
        // references before notifying.
        if (stage == "SessionEnded" || stage == "SessionFailed") {
            observedClient?.unregisterCallback(mediaCallback)
            observedClient = null
            observedSession = null
            onSessionEnded(session.castDevice?.deviceId.orEmpty())
        }
    }

    /**
     * A failure to get the shared CastContext becomes null, just like a session whose device id
     * differs from expectedDeviceId.
     */
    internal fun currentSession(expectedDeviceId: String): CastSession? = runCatching {
        CastContext.getSharedInstance(appContext).sessionManager.currentCastSession
    }.getOrNull()?.takeIf { it.castDevice?.deviceId == expectedDeviceId }
}
