/*
 * Holds the app's whole screen state in one StateFlow and changes it in response to user and
 * lifecycle events. These cover server search and verification, sign-in, catalogue paging,
 * thumbnails and previews, the image viewer, sign-out and session expiry, and casting. Each action
 * first updates mutableState at once for immediate feedback. It then launches a coroutine in
 * viewModelScope that runs repository calls on Dispatchers.IO and folds the result back with
 * update, so changes from parallel coroutines merge instead of overwriting each other. Server work
 * runs through serverJob and previews through previewJob, and starting a new one cancels the old
 * one. Every catch block rethrows CancellationException before handling other exceptions, so a
 * cancelled job ends quietly instead of showing an error.
 */
package media.obscured.android.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import media.obscured.android.BuildConfig
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.ActiveSubtitleTrack
import media.obscured.android.data.AudioDecodeCapability
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.ApiException
import media.obscured.android.data.AuthenticationExpiredException
import media.obscured.android.data.CastScanState
import media.obscured.android.data.CastingFailureEvidenceStore
import media.obscured.android.data.DiagnosticsStore
import media.obscured.android.data.LocalNetworkPermissionState
import media.obscured.android.data.ObscuredRepository
import media.obscured.android.data.PinRecovery
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.PlaybackUpdate
import media.obscured.android.data.ServerIdentityChangedException
import media.obscured.android.data.isTlsVerificationFailure
import media.obscured.android.data.CastingBreadcrumb
import media.obscured.android.data.CastingDevice
import media.obscured.android.data.CastingDiscoveryStatus
import media.obscured.android.data.DecodeCapabilities
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.ServerEndpoint
import media.obscured.android.data.VideoDecodeCapability
import media.obscured.android.data.VideoSizeSupport
import media.obscured.android.data.diagnosticFingerprint

/**
 * A fixed set of 60 fps resolutions that tvDecodeCapabilities reports for each of its video
 * codecs; none of them is probed on the device.
 */
private val assumedTVSizes = listOf(
    VideoSizeSupport(1280, 720, 60.0),
    VideoSizeSupport(1920, 1080, 60.0),
    VideoSizeSupport(2560, 1440, 60.0),
    VideoSizeSupport(3840, 2160, 60.0),
)

/**
 * "off" gives no track, and "auto" gives the first forced track, else the first default track,
 * else null. Any other string is matched against track ids, so an unknown id also gives null.
 * Example: tracks [A default, B forced] with "auto" gives B.
 */
internal fun selectedSubtitle(active: ActivePlayback, choice: String): ActiveSubtitleTrack? =
    when (choice) {
        "off" -> null
        "auto" -> active.subtitles.firstOrNull { it.metadata.forced } ?: active.subtitles.firstOrNull { it.metadata.`default` }
        else -> active.subtitles.firstOrNull { it.metadata.id == choice }
    }

/**
 * Only a fingerprint of the receiver identity goes into the map, not the id itself. logicalId is
 * used unless it is blank, in which case id takes its place. A null target gives an empty map, so
 * the result can be merged without a null check.
 */
internal fun castReceiverDiagnosticDetails(target: CastTarget?): Map<String, Any?> {
    if (target == null) return emptyMap()
    return mapOf("receiverFingerprint" to diagnosticFingerprint(target.logicalId.ifBlank { target.id }))
}

/**
 * Guards login(): sign-in runs only on the login screen, with a chosen server and no request in
 * flight, so a second tap during sign-in does nothing.
 */
internal fun AppUiState.canAuthenticate(): Boolean =
    screen == AppScreen.LOGIN && selectedServer != null && !busy

/**
 * The screens that the privacy and background handlers protect. Any other screen returns false, so
 * leaving the app from it neither locks Quick Resume nor ends the session.
 */
internal fun AppUiState.containsSensitiveLibraryContent(): Boolean =
    screen in setOf(AppScreen.LIBRARY, AppScreen.IMAGE, AppScreen.PLAYER)

/**
 * The cached copy wins only when the incoming revision is strictly older; an equal revision takes
 * the incoming copy so its other field changes still land. Example: with cached revision 5,
 * incoming 4 keeps the cached copy, while incoming 5 or 6 replaces it.
 */
internal fun preferNewestPlaybackState(cached: RemoteMedia?, incoming: RemoteMedia): RemoteMedia =
    if (cached != null && incoming.playbackRevision < cached.playbackRevision) cached else incoming

internal fun mergeMediaPlaybackState(
    cached: List<RemoteMedia>,
    incoming: List<RemoteMedia>,
): List<RemoteMedia> {
    // The LinkedHashMap keeps the cached order: a replaced id stays in its place and a new id is
    // appended. Cached items missing from incoming are kept, so refreshing page 0 does not drop
    // pages loaded later.
    val byId = LinkedHashMap<String, RemoteMedia>()
    cached.forEach { byId[it.id] = it }
    incoming.forEach { item ->
        byId[item.id] = preferNewestPlaybackState(byId[item.id], item)
    }
    return byId.values.toList()
}

/**
 * Each in-progress scan state has its own breadcrumb. FAILED maps to SCAN_FAILED, and every other
 * finished outcome, including cancelled, permission and network states, maps to SCAN_COMPLETED.
 * Because this when expression has no else branch, a new CastScanState value will not compile
 * until it is mapped here.
 */
internal fun CastingDiscoveryStatus.breadcrumb(): CastingBreadcrumb = when (state) {
    CastScanState.IDLE -> CastingBreadcrumb.SCAN_REQUESTED
    CastScanState.CHECKING_REQUIREMENTS -> CastingBreadcrumb.REQUIREMENTS_CHECKED
    CastScanState.FAILED -> CastingBreadcrumb.SCAN_FAILED
    CastScanState.SEARCHING_CAST -> CastingBreadcrumb.GOOGLE_CAST_SEARCHING
    CastScanState.SEARCHING_SMART_TV -> CastingBreadcrumb.SMART_TV_SEARCHING
    CastScanState.VERIFYING_DEVICES -> CastingBreadcrumb.VERIFYING_DEVICES
    CastScanState.COMPLETE_WITH_COMPATIBLE_DEVICES,
    CastScanState.COMPLETE_WITH_INCOMPATIBLE_DEVICES_ONLY,
    CastScanState.COMPLETE_NO_DEVICES,
    CastScanState.CANCELLED,
    CastScanState.PERMISSION_REQUIRED,
    CastScanState.NETWORK_UNAVAILABLE,
    CastScanState.BLOCKED_OR_DEGRADED,
    -> CastingBreadcrumb.SCAN_COMPLETED
}

/**
 * Moves to the login screen with phase FOUND and clears the login flags and inputs. Cached
 * thumbnails and preview frames are kept only when the server id is unchanged, so images from
 * another server are never shown under matching media ids.
 */
internal fun AppUiState.withVerifiedServer(endpoint: ServerEndpoint): AppUiState {
    val sameServer = selectedServer?.serverId == endpoint.serverId
    return copy(
        screen = AppScreen.LOGIN,
        connectionPhase = ConnectionPhase.FOUND,
        selectedServer = endpoint,
        thumbnails = if (sameServer) thumbnails else emptyMap(),
        previewFrames = if (sameServer) previewFrames else emptyMap(),
        loginSubmitted = false,
        loginFailed = false,
        usernameInput = "",
        passwordInput = "",
    )
}

/**
 * Copies the device into the UI model. The security label is chosen by an exhaustive when over the
 * protocol, so every protocol gets exactly one label.
 */
internal fun castTarget(device: CastingDevice): CastTarget =
    CastTarget(
        id = device.id,
        name = device.name,
        deviceType = device.category,
        security = when (device.protocol) {
            CastProtocol.AUTHENTICATED_SHIELD -> "Secure · authenticated and encrypted"
            CastProtocol.GOOGLE_CAST -> "Google Cast · temporary local-network stream"
            CastProtocol.UPNP_MEDIA_RENDERER -> "Smart TV · temporary unencrypted local-network stream"
            CastProtocol.UPNP_DIAGNOSTIC -> "Diagnostic network device · not selectable"
        },
        protocol = device.protocol,
        state = device.state,
        reason = device.reason,
        receiverIp = device.receiverIp,
        selected = device.selected,
        renderer = device.renderer,
        secureReceiver = device.secureReceiver,
        logicalId = device.logicalId,
    )

/**
 * The frame index is clamped to 0..4, so for example frame 7 shares the key "id:4". Indexes inside
 * that range each get their own key.
 */
internal fun previewKey(mediaId: String, frameIndex: Int) =
    "$mediaId:${frameIndex.coerceIn(0, 4)}"

// Insertion order is kept, so the oldest entries are evicted first.
private fun boundedBitmaps(
    current: Map<String, Bitmap>,
    key: String,
    bitmap: Bitmap,
    maximum: Int = 180,
): Map<String, Bitmap> {
    // When the same bitmap object is already stored under this key, the existing map is returned
    // without copying.
    if (current[key] === bitmap) return current
    return LinkedHashMap(current).apply {
        // Removing the key before putting it moves a refreshed entry to the end. A plain put on an
        // existing key keeps its old insertion position in a LinkedHashMap.
        remove(key)
        put(key, bitmap)
        // Drops the oldest entries until the map fits. With the default of 180, inserting a 181st
        // key evicts the first one inserted.
        while (size > maximum) remove(keys.first())
    }
}

/**
 * How long each preview frame stays on screen before the next one is shown.
 */
private const val PREVIEW_FRAME_MS = 800L

/**
 * A fixed capability list sent with TV sign-in: three containers, three video codecs each capped
 * at 3840x2160 with the assumed sizes, and three audio codecs. Nothing here is queried from the
 * device.
 */
private fun tvDecodeCapabilities(): DecodeCapabilities =
    DecodeCapabilities(
        containers = listOf("mp4", "mkv", "webm"),
        videoCodecs = listOf(
            VideoDecodeCapability("h264", "video/avc", true, 3840, 2160, supportedSizes = assumedTVSizes),
            VideoDecodeCapability("hevc", "video/hevc", true, 3840, 2160, supportedSizes = assumedTVSizes),
            VideoDecodeCapability("vp9", "video/x-vnd.on2.vp9", true, 3840, 2160, supportedSizes = assumedTVSizes),
        ),
        audioCodecs = listOf(
            AudioDecodeCapability("aac", "audio/mp4a-latm", true),
            AudioDecodeCapability("opus", "audio/opus", true),
            AudioDecodeCapability("ac3", "audio/ac3", true),
        ),
    )

/**
 * The app's one view model, as MainActivity creates it. The bodies of most methods live in the
 * AppViewModel* pieces of this package; the members here join them.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val diagnosticsStore = DiagnosticsStore()
    internal val repository = ObscuredRepository(application, diagnosticsStore)
    internal val castingFailureEvidence =
        CastingFailureEvidenceStore(application, BuildConfig.CLIENT_VERSION, BuildConfig.BUILD_COMMIT)
    // Gate for cast starts, built with an EndCastAttempt callback that writes to the same
    // diagnosticsStore.
    internal val castStartOperations = CastStartOperationGate(onFinished = EndCastAttempt(diagnosticsStore))
    // The single writable copy of the UI state. state exposes it read-only, and every change goes
    // through update so that concurrent coroutines merge their changes.
    internal val mutableState = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = mutableState
    internal var lastSdkEndpoint: CastingDevice? = null
    internal var castDiscoveryJob: Job? = null
    internal var castPositionJob: Job? = null
    internal var castSelectionJob: Job? = null
    internal var castStartJob: Job? = null
    internal var castStateJob: Job? = null
    internal val remoteCommands = Mutex()
    // The server history session of the current cast. checkpointCastPlayback replaces it with the
    // saved checkpoint after each successful save.
    internal var castPlaybackCheckpoint: PlaybackCheckpoint? = null
    // Quick Resume recovery. When it is null, onAppPrivacyTransition does nothing and
    // onAppBackgrounded ends the session.
    internal var extendedResume: PinRecovery? = null
    internal var recoveryAnchorJob: Job? = null
    internal val localPlayback = LocalPlaybackRuntime()
    private var serverJob: Job? = null
    private var previewJob: Job? = null
    // Ids whose thumbnail fetch is in flight. add returns false for an id already present, so
    // repeated requests for one item start only one fetch.
    private val thumbnailRequests = java.util.Collections.synchronizedSet(mutableSetOf<String>())
    // The open image and its ordering, used by the previous and next image actions.
    private val imageContext = PlaybackContext()
    // One-shot guard so the first server search runs only once.
    private var started = false

    // Runs at construction: restores evidence from the previous run, then installs crash capture,
    // then starts the cast collectors.
    init {
        castingFailureEvidence.restorePreviousRun(diagnosticsStore)
        castingFailureEvidence.installCrashCapture()
        startCastCollectors()
    }

    // Only the first call with ready = true starts a search; false and any later call are ignored.
    fun onAppReady(ready: Boolean) {
        if (!ready || started) return
        started = true
        findServers()
    }

    fun setTVMode(isTV: Boolean) = mutableState.update { it.copy(isTV = isTV) }

    /** Remembered server first, then the LAN; the phase shows the search and its outcome. */
    fun findServers() {
        // Cancelling the previous search or verification keeps its late result from overwriting
        // this one.
        serverJob?.cancel()
        mutableState.update { it.copy(connectionPhase = ConnectionPhase.SEARCHING, error = "") }
        serverJob = viewModelScope.launch {
            try {
                val found = withContext(Dispatchers.IO) { repository.findServers() }
                mutableState.update {
                    // An empty result gives NOT_FOUND, which onAppResumed and onNetworkUnavailable
                    // use to decide when to search again.
                    it.copy(servers = found, connectionPhase = if (found.isEmpty()) ConnectionPhase.NOT_FOUND else ConnectionPhase.IDLE)
                }
            } catch (error: CancellationException) {
                // A search cancelled by a newer one must not reach serverFailed, which would show
                // FAILED over the newer search.
                throw error
            } catch (error: Exception) {
                serverFailed(error)
            }
        }
    }

    fun checkServer(address: String) = verifyServer { repository.verifyManual(address) }

    fun connect(endpoint: ServerEndpoint) = verifyServer { endpoint }

    private fun verifyServer(find: suspend () -> ServerEndpoint) {
        serverJob?.cancel()
        // busy stays true until success or failure, which blocks login and the network-change
        // rescan in the meantime.
        mutableState.update { it.copy(connectionPhase = ConnectionPhase.VERIFYING, busy = true, error = "", message = "") }
        serverJob = viewModelScope.launch {
            try {
                // selectServer runs inside the same IO block, so a failure in finding the server
                // or in selecting it both go to serverFailed.
                val endpoint = withContext(Dispatchers.IO) { find().also(repository::selectServer) }
                mutableState.update { it.withVerifiedServer(endpoint).copy(busy = false, trustRecoveryAvailable = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                serverFailed(error)
            }
        }
    }

    // The message is chosen in a fixed order: identity change, then TLS failure, then any
    // IOException that is not an ApiException, then the exception's own message. Example: a plain
    // IOException from a timeout gives the "Could not reach" text, while an ApiException falls
    // through to its own message.
    private fun serverFailed(error: Exception) {
        diagnosticsStore.recordException("Connection", "CheckFailed", error)
        val identityChanged = error is ServerIdentityChangedException
        mutableState.update {
            it.copy(
                connectionPhase = ConnectionPhase.FAILED,
                busy = false,
                trustRecoveryAvailable = identityChanged,
                error = when {
                    identityChanged -> "This server's identity changed since it was saved. Forget the saved identity only if you trust the change."
                    error.isTlsVerificationFailure() -> "The server's certificate could not be verified."
                    error is IOException && error !is ApiException -> "Could not reach an Obscured Media server at that address."
                    else -> error.message ?: "The server check failed."
                },
            )
        }
    }

    // Drops the remembered identity, then searches again so the server can be found and verified
    // afresh.
    fun forgetServerIdentity() {
        repository.forgetRememberedServer()
        mutableState.update { it.copy(trustRecoveryAvailable = false, error = "", message = "Saved server identity forgotten.") }
        findServers()
    }

    fun updatePassword(value: String) = mutableState.update { it.copy(passwordInput = value) }

    fun login() {
        // The snapshot is taken before busy is set, and the password sent is the one in the
        // snapshot, so typing after the tap does not change what is submitted.
        val current = mutableState.value
        if (!current.canAuthenticate()) return
        mutableState.update { it.copy(busy = true, loginSubmitted = true, loginFailed = false, error = "", message = "") }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    if (current.isTV) {
                        repository.authenticateTV(current.passwordInput, tvDecodeCapabilities())
                    } else {
                        repository.authenticate(current.passwordInput)
                    }
                }
                // On success the password input is cleared before the library loads.
                mutableState.update { it.copy(screen = AppScreen.LIBRARY, busy = false, passwordInput = "") }
                refreshLibrary()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the password is also cleared, and loginFailed tells the login screen
                // the attempt was rejected.
                mutableState.update {
                    it.copy(busy = false, loginFailed = true, passwordInput = "", error = error.message ?: "Sign-in failed.")
                }
            }
        }
    }

    // Returns to the connection screen; the selected server is left as it is.
    fun chooseDifferentServer() =
        mutableState.update { it.copy(screen = AppScreen.CONNECTION, connectionPhase = ConnectionPhase.IDLE, passwordInput = "", error = "") }

    /** Runs a library call; an ended session goes back to sign-in, other failures show [failure]. */
    private fun libraryCall(failure: String, block: suspend () -> Unit) = viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthenticationExpiredException) {
            sessionExpired("library")
            // The error is set after sessionExpired because signedOut builds a fresh state that
            // does not carry an error over.
            mutableState.update { it.copy(error = "Your session ended. Sign in again.") }
        } catch (error: Exception) {
            diagnosticsStore.recordException("Library", "CallFailed", error)
            mutableState.update { it.copy(error = failure) }
        }
    }

    // The three requests run in sequence, and state changes only after all of them succeed, so a
    // failure leaves the old library in place. Page 0 is merged, so items from later pages stay
    // loaded.
    fun refreshLibrary() = libraryCall("The private library could not be loaded.") {
        val page = repository.cataloguePage(0)
        val folders = repository.logicalFolders().items
        val playlists = repository.playlists()
        mutableState.update {
            it.copy(
                media = mergeMediaPlaybackState(it.media, page.items),
                mediaTotal = page.total,
                folders = folders,
                playlists = playlists,
                activeFolderId = retainedFolderAfterRefresh(it.activeFolderId, it.folders, folders),
                error = "",
            )
        }
    }

    fun loadMore() {
        val current = mutableState.value
        // Returns while a page is already loading or when every item is loaded. Example: with 120
        // of 120 loaded it returns, and with 50 of 120 loaded it fetches from offset 50.
        if (current.loadingMore || current.media.size >= current.mediaTotal) return
        mutableState.update { it.copy(loadingMore = true) }
        libraryCall("More of the library could not be loaded.") {
            try {
                val page = repository.cataloguePage(current.media.size)
                mutableState.update { it.copy(media = mergeMediaPlaybackState(it.media, page.items), mediaTotal = page.total) }
            } finally {
                // Clears loadingMore even when the page fails or is cancelled; otherwise no
                // further page could ever load.
                mutableState.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun setFolderView(folders: Boolean) = mutableState.update { it.copy(folderView = folders, activeFolderId = "") }

    fun openFolder(id: String) = mutableState.update { it.copy(activeFolderId = id) }

    fun requestThumbnail(media: RemoteMedia) {
        // The set is checked last, so an id is only marked in flight when a fetch will actually
        // start.
        if (!media.hasThumbnail || media.id in mutableState.value.thumbnails || !thumbnailRequests.add(media.id)) return
        viewModelScope.launch {
            // Any failure in fetching or decoding yields null: nothing is stored and the id is
            // released, so a later request can try again.
            val bitmap = runCatching { requestThumbnailBytes(media)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
            if (bitmap != null) mutableState.update { it.copy(thumbnails = boundedBitmaps(it.thumbnails, media.id, bitmap)) }
            thumbnailRequests -= media.id
        }
    }

    fun rebuildThumbnail(media: RemoteMedia) = libraryCall("The thumbnail could not be rebuilt.") {
        repository.rebuildThumbnail(media.id)
        // The server has a thumbnail now, also for an item that had none.
        val rebuilt = media.copy(hasThumbnail = true)
        // The old bitmap has to be dropped from thumbnails, because requestThumbnail returns early
        // for any id already present.
        mutableState.update { state -> state.copy(thumbnails = state.thumbnails - media.id, media = state.media.map { if (it.id == media.id) rebuilt else it }) }
        // requestThumbnail is called on the main dispatcher, the same as the other UI entry
        // points.
        withContext(Dispatchers.Main) { requestThumbnail(rebuilt) }
    }

    /** A tile's long press: frames 1 to 4 of [media], as many as the server has, shown in turn until [endPreview]. */
    fun previewMedia(media: RemoteMedia) {
        previewJob?.cancel()
        mutableState.update { it.copy(previewingMediaId = media.id, previewFrameIndex = 0) }
        previewJob = viewModelScope.launch {
            // frames starts at the maximum of 4 and shrinks to the number of frames the server
            // actually has.
            var frames = 4
            var frame = 1
            while (frame <= frames) {
                val key = previewKey(media.id, frame)
                // Frames already cached are reused without another request.
                val bitmap = mutableState.value.previewFrames[key] ?: try {
                    withContext(Dispatchers.IO) { repository.thumbnail(media.id, frame) }.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                if (bitmap == null) {
                    // The first missing frame ends the server's frames: the preview goes round those before it.
                    frames = frame - 1
                    frame = 1
                    continue
                }
                mutableState.update { it.copy(previewFrames = boundedBitmaps(it.previewFrames, key, bitmap), previewFrameIndex = frame) }
                delay(PREVIEW_FRAME_MS)
                // Steps through 1..frames and wraps around: with frames 4, frame 4 % 4 + 1 gives
                // 1.
                frame = frame % frames + 1
            }
            // Reached only when no frame can be shown. Otherwise the loop runs until endPreview or
            // a new preview cancels it.
            mutableState.update { it.copy(previewingMediaId = null, previewFrameIndex = 0) }
        }
    }

    fun endPreview() {
        previewJob?.cancel()
        // Clears the preview state only while one is showing, which avoids an empty update.
        if (mutableState.value.previewingMediaId != null) mutableState.update { it.copy(previewingMediaId = null, previewFrameIndex = 0) }
    }

    fun clearThumbnailCache() = mutableState.update { it.copy(thumbnails = emptyMap(), previewFrames = emptyMap()) }

    fun openSettings() = mutableState.update { it.copy(settingsVisible = true) }

    fun closeSettings() = mutableState.update { it.copy(settingsVisible = false) }

    // Local playback is released when the view model is cleared.
    override fun onCleared() = releaseLocalPlayback()

    /** Settings' "Disable Quick Resume" (AppViewModelQuickResumeActions.kt). */
    fun turnOffQuickResume() = disableQuickResume()

    fun openImage(media: RemoteMedia, order: List<RemoteMedia>? = null) {
        imageContext.select(media, order)
        // activeImage is reset to null first, so the previous image is not shown while the new one
        // loads.
        mutableState.update { it.copy(screen = AppScreen.IMAGE, activeImageMedia = media, activeImage = null, error = "") }
        libraryCall("The image could not be opened.") {
            val bytes = repository.image(media.id)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // The raw bytes are zeroed once decoded, so only the bitmap holds the image from here
            // on.
            bytes.fill(0)
            // A load that finishes after the user has moved to another image is discarded.
            mutableState.update { if (it.activeImageMedia?.id == media.id) it.copy(activeImage = bitmap) else it }
        }
    }

    // The filter skips non-image items in the ordering, so videos between two images are passed
    // over. direction is passed unchanged to imageContext.
    fun hasAdjacentImage(direction: Int) = imageContext.adjacent(direction) { it.isImage } != null

    fun showAdjacentImage(direction: Int) {
        imageContext.move(direction) { it.isImage }?.let { openImage(it) }
    }

    fun closeImage() {
        imageContext.clear()
        mutableState.update { it.copy(screen = AppScreen.LIBRARY, activeImage = null, activeImageMedia = null) }
    }

    /** Signing out keeps the server for the next sign-in, or goes back to choosing one. */
    fun signOut(chooseServer: Boolean = false) {
        // Playback stops at once, before the coroutine starts.
        releaseLocalPlayback()
        recoveryAnchorJob?.cancel()
        viewModelScope.launch {
            // also hands the old recovery to clearExtendedRecovery while the field is already
            // null.
            clearExtendedRecovery(extendedResume.also { extendedResume = null })
            // Logout failures are ignored, so the state is reset even when the server cannot be
            // reached.
            runCatching { withContext(Dispatchers.IO) { repository.logout() } }
            // Logging out drops the connection; signing in again needs the server selected anew.
            if (!chooseServer) mutableState.value.selectedServer?.let { runCatching { repository.selectServer(it) } }
            mutableState.update { it.signedOut(if (chooseServer) AppScreen.CONNECTION else AppScreen.LOGIN) }
        }
    }

    fun requestServerChange() = mutableState.update { it.copy(serverChangeConfirmationVisible = true) }

    fun dismissServerChange() = mutableState.update { it.copy(serverChangeConfirmationVisible = false) }

    fun confirmServerChange() = signOut(chooseServer = true)

    // A new state that keeps only the server list, the selection, the TV flag and the cast UI
    // status; library content, images, inputs and errors return to their defaults. On LOGIN the
    // phase is FOUND, so the kept server shows as ready to sign in.
    private fun AppUiState.signedOut(screen: AppScreen) = AppUiState(
        screen = screen,
        connectionPhase = if (screen == AppScreen.LOGIN) ConnectionPhase.FOUND else ConnectionPhase.IDLE,
        servers = servers,
        selectedServer = selectedServer,
        isTV = isTV,
        castUiStatus = castUiStatus,
    )

    // The current screen is remembered so that closeDiagnostics can return to it.
    fun openDiagnostics() = mutableState.update { it.copy(returnScreen = it.screen, screen = AppScreen.DIAGNOSTICS) }

    fun closeDiagnostics() = mutableState.update { it.copy(screen = it.returnScreen) }

    fun clearDiagnostics() = diagnosticsStore.clear()

    /** The session ends on this device; the server stays selected for the next sign-in. */
    internal suspend fun sessionExpired(reason: String = "session_expired") {
        // Teardown order: record the event, stop local playback and recovery, stop any cast,
        // expire the session, then reset the state.
        diagnosticsStore.record("Session", "Expired", mapOf("reason" to reason))
        releaseLocalPlayback()
        recoveryAnchorJob?.cancel()
        clearExtendedRecovery(extendedResume.also { extendedResume = null })
        // What is casting ends with the session, revoked while the session can still revoke it.
        mutableState.value.activeCast?.let { withContext(NonCancellable) { finishStopCasting(it, it.target, null) } }
        repository.expireSessionImmediately()
        mutableState.update { it.signedOut(AppScreen.LOGIN) }
    }

    fun onAppResumed() {
        val current = mutableState.value
        // A search that found nothing is tried again when the person comes back.
        if (current.screen == AppScreen.CONNECTION && current.connectionPhase == ConnectionPhase.NOT_FOUND) findServers()
    }

    /** Library content on screen is locked behind Quick Resume as soon as the app loses focus. */
    fun onAppPrivacyTransition() {
        // With no Quick Resume, or on a screen without library content, nothing is locked.
        val recovery = extendedResume ?: return
        if (!mutableState.value.containsSensitiveLibraryContent()) return
        recovery.lock()
        // Mirrors the recovery's own locked flag, not a fixed true.
        mutableState.update { it.copy(quickResumeLocked = recovery.locked) }
    }

    /** Leaving the app with library content ends the session unless Quick Resume holds it. */
    fun onAppBackgrounded() {
        // The snapshot is taken before the launch, so the decision uses the state at the moment
        // the app was backgrounded.
        val current = mutableState.value
        if (!current.containsSensitiveLibraryContent()) return
        val recovery = extendedResume
        viewModelScope.launch {
            if (current.quickResumeLocked && recovery != null) {
                pauseLocalPlayback()
                // A failure to register the lock is ignored, and playback stays paused.
                runCatching { recovery.registerLock() }
            } else {
                // The checkpoint is saved first, while the session can still store it;
                // sessionExpired follows.
                checkpointPlayback("background")
                sessionExpired("backgrounded")
            }
        }
    }

    fun onAppClosing() {
        // The active cast is read now, before any later state change.
        val active = mutableState.value.activeCast
        // The view model's scope ends with the activity, so the last checkpoints run outside it.
        CoroutineScope(Dispatchers.Main.immediate).launch(NonCancellable) {
            onAppClosingBody(active)
            castingFailureEvidence.closeGracefully()
        }
    }

    fun onNetworkChanged() {
        diagnosticsStore.record("Network", "Changed")
        viewModelScope.launch {
            // Rescans only on the connection screen and when nothing is busy, so a verification in
            // progress is not interrupted.
            if (mutableState.value.screen == AppScreen.CONNECTION && !mutableState.value.busy) findServers()
        }
    }

    fun onNetworkUnavailable() {
        diagnosticsStore.record("Network", "Unavailable")
        viewModelScope.launch {
            if (mutableState.value.screen == AppScreen.CONNECTION) {
                // Cancels any search in progress. NOT_FOUND then lets onAppResumed search again
                // later.
                serverJob?.cancel()
                mutableState.update {
                    it.copy(busy = false, connectionPhase = ConnectionPhase.NOT_FOUND, error = "No local network. Connect to Wi-Fi or Ethernet.")
                }
            }
        }
    }

    /** Local playback's checkpoint, in the server history session its start opened (AppViewModelPlayback.kt). */
    internal suspend fun checkpointPlayback(reason: String, completed: Boolean = false) =
        checkpointLocalPlayback(reason, completed)

    /** A cast's checkpoint, in the server history session its start opened ([castPlaybackCheckpoint]). */
    internal suspend fun checkpointCastPlayback(reason: String, cast: ActiveCast) {
        // With no open history session there is nothing to checkpoint.
        val history = castPlaybackCheckpoint ?: return
        val update = PlaybackUpdate(history.sessionId, history.revision, cast.positionMs, cast.durationMs, reason = reason)
        runCatching { repository.checkpointPlayback(cast.media.id, update) }.onSuccess { saved ->
            if (castPlaybackCheckpoint === history) castPlaybackCheckpoint = saved
            keepCheckpointInLibrary(cast.media.id, saved)
        }.onFailure { diagnosticsStore.recordException("Casting", "CheckpointFailed", it, mapOf("reason" to reason)) }
    }

    /** Stops the receiver by its protocol, then revokes the server's cast session. */
    internal suspend fun stopCastTransport(target: CastTarget, sessionId: String) {
        // Receiver stop failures are ignored, so the server session is revoked regardless. A
        // non-Google target without a renderer skips the receiver stop.
        when (target.protocol) {
            CastProtocol.GOOGLE_CAST -> runCatching { repository.stopGoogleCast(target.id) }
            else -> target.renderer?.let { renderer -> runCatching { repository.stopBasicCast(renderer, sessionId) } }
        }
        CastTransportStop(sessionId, this).execute()
    }

    fun searchCastTargets() {
        // The previous job is handed to the new search instead of being cancelled here.
        val previous = castDiscoveryJob
        castDiscoveryJob = viewModelScope.launch { runSearchCastTargets(previous) }
    }

    // Returns a callback bound to this view model that applies each discovery status.
    internal fun searchCastTargetsDiscovery(): suspend (CastingDiscoveryStatus) -> Unit = { applyCastDiscovery(it) }

    fun onLanPermissionResult(granted: Boolean) {
        diagnosticsStore.record("Casting", "LanPermissionResult", mapOf("granted" to granted))
        // A grant starts a search at once; a denial leaves the scan at PERMISSION_REQUIRED with
        // the permission marked DENIED.
        if (granted) {
            searchCastTargets()
        } else {
            mutableState.update {
                it.copy(
                    castingDiscovery = it.castingDiscovery.copy(
                        state = CastScanState.PERMISSION_REQUIRED,
                        permission = LocalNetworkPermissionState.DENIED,
                        stageText = "Allow local network access to find TVs on this network.",
                    ),
                )
            }
        }
    }

    fun onGoogleCastUiException(source: String, error: Throwable) {
        diagnosticsStore.recordException("GoogleCastUi", "Exception", error, mapOf("source" to source))
        // Only the exception's class name is shown, not its message.
        mutableState.update { it.copy(castUiStatus = "Unavailable (${error.javaClass.simpleName})") }
    }
}
