/*
 * Holds the whole visible state of the Android client as one immutable snapshot. It covers finding
 * and logging in to a server, browsing its library, local image and video playback, and casting,
 * plus shared flags and messages. AppUiState is a data class whose properties are all val, so a
 * change is made by building a new instance with copy(), which keeps every field not named. The
 * two enums supply the values for its screen, returnScreen and connectionPhase fields. A default
 * AppUiState() describes a first launch: the connection screen, an idle phase, no server chosen
 * and nothing loaded.
 */
package media.obscured.android.ui

import android.graphics.Bitmap
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.CastSettings
import media.obscured.android.data.CastingDiscoveryStatus
import media.obscured.android.data.GridDensity
import media.obscured.android.data.LogicalFolder
import media.obscured.android.data.MediaMarker
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.PlaybackMomentState
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.RemotePlaylist
import media.obscured.android.data.SavedPlaybackSession
import media.obscured.android.data.ServerEndpoint

/**
 * Every field has a default, so callers can create the state empty and set only what they know.
 * Nullable fields such as selectedServer, activePlayback, activeCast and the picker and consent
 * targets use null when nothing is chosen or running. Collections default to empty read-only lists
 * and maps. Because this is a data class, two instances with equal fields compare equal. For
 * example, state.copy(screen = AppScreen.PLAYER, playing = true) changes those two fields and
 * carries over the rest, such as positionMs and castTargets.
 */
data class AppUiState(
    val screen: AppScreen = AppScreen.CONNECTION,
    val returnScreen: AppScreen = AppScreen.CONNECTION,
    val connectionPhase: ConnectionPhase = ConnectionPhase.IDLE,
    val servers: List<ServerEndpoint> = emptyList(),
    val selectedServer: ServerEndpoint? = null,
    val media: List<RemoteMedia> = emptyList(),
    val folders: List<LogicalFolder> = emptyList(),
    val folderView: Boolean = false,
    val activeFolderId: String = "",
    val playlists: List<RemotePlaylist> = emptyList(),
    val mediaTotal: Int = 0,
    val loadingMore: Boolean = false,
    val thumbnails: Map<String, Bitmap> = emptyMap(),
    val previewFrames: Map<String, Bitmap> = emptyMap(),
    val previewingMediaId: String? = null,
    val previewFrameIndex: Int = 0,
    val gridDensity: GridDensity = GridDensity.MEDIUM,
    val activePlayback: ActivePlayback? = null,
    val activeImageMedia: RemoteMedia? = null,
    val activeImage: Bitmap? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val markers: List<MediaMarker> = emptyList(),
    val savedSessions: List<SavedPlaybackSession> = emptyList(),
    val skipScenes: List<MediaSkipScene> = emptyList(),
    val pendingSkipStartMs: Long? = null,
    val playbackMoments: PlaybackMomentState = PlaybackMomentState(),
    val playbackRecovery: PlaybackRecoveryView = PlaybackRecoveryView(),
    val subtitleChoice: String = "auto",
    val savedMomentsExpanded: Boolean = false,
    // Local playback: the tile's resume question, the player's state and cue, and what
    // a Saved Moments change or a recovery left to say.
    val resumePromptMedia: RemoteMedia? = null,
    val playing: Boolean = false,
    val subtitleText: String = "",
    val momentsError: String = "",
    val pendingAction: String = "",
    val quickResumeFailureCount: Long = 0L,
    val settingsVisible: Boolean = false,
    val quickResumeEnabled: Boolean = false,
    val quickResumeLocked: Boolean = false,
    val quickResumeRetryAtMs: Long = 0L,
    val quickResumeBusy: Boolean = false,
    val quickResumeRetrying: Boolean = false,
    val castTargets: List<CastTarget> = emptyList(),
    val connectedReceiver: CastTarget? = null,
    val castDisconnecting: Boolean = false,
    val castConnectingId: String? = null,
    val castStage: String = "Idle",
    val castUiStatus: String = "Not checked",
    val castingDiscovery: CastingDiscoveryStatus = CastingDiscoveryStatus(),
    val castSettings: CastSettings = CastSettings(),
    val castPickerMedia: RemoteMedia? = null,
    val castPickerVisible: Boolean = false,
    val castResumeMedia: RemoteMedia? = null,
    val serverChangeConfirmationVisible: Boolean = false,
    val consentTarget: CastTarget? = null,
    val consentMedia: RemoteMedia? = null,
    val castConsentSaving: Boolean = false,
    val castCompatibilityWarning: String = "",
    val activeCast: ActiveCast? = null,
    val nowCastingVisible: Boolean = false,
    val castingUsed: Boolean = false,
    val isTV: Boolean = false,
    val fullScreen: Boolean = false,
    val fullScreenControlsVisible: Boolean = false,
    val busy: Boolean = false,
    val trustRecoveryAvailable: Boolean = false,
    val message: String = "",
    val localNotice: String = "",
    val error: String = "",
    val loginSubmitted: Boolean = false,
    val loginFailed: Boolean = false,
    val usernameInput: String = "",
    val passwordInput: String = "",
    val castDiscoveryFailureMessage: String = "",
    val lowStorage: Boolean = false,
)

/**
 * Supplies the values for both screen and returnScreen in AppUiState. Both fields default to
 * CONNECTION, so a fresh state has no other screen to return to.
 */
enum class AppScreen { CONNECTION, LOGIN, LIBRARY, IMAGE, PLAYER, DIAGNOSTICS }

/** Where finding and checking a server stands: searching the LAN, checking one, or how it ended. */
enum class ConnectionPhase { IDLE, SEARCHING, VERIFYING, FOUND, NOT_FOUND, FAILED }
