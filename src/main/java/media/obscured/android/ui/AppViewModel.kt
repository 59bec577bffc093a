package media.obscured.android.ui

import android.graphics.Bitmap
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.ActiveSubtitleTrack
import media.obscured.android.data.AudioDecodeCapability
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.CastScanState
import media.obscured.android.data.CastingBreadcrumb
import media.obscured.android.data.CastingDevice
import media.obscured.android.data.CastingDiscoveryStatus
import media.obscured.android.data.DecodeCapabilities
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.ServerEndpoint
import media.obscured.android.data.VideoDecodeCapability
import media.obscured.android.data.VideoSizeSupport
import media.obscured.android.data.diagnosticFingerprint

private val assumedTVSizes = listOf(
    VideoSizeSupport(1280, 720, 60.0),
    VideoSizeSupport(1920, 1080, 60.0),
    VideoSizeSupport(2560, 1440, 60.0),
    VideoSizeSupport(3840, 2160, 60.0),
)

/**
 * "auto" prefers a forced track over a default one. An id matching no track gives null, the same
 * as "off".
 */
internal fun selectedSubtitle(active: ActivePlayback, choice: String): ActiveSubtitleTrack? =
    when (choice) {
        "off" -> null
        "auto" -> active.subtitles.firstOrNull { it.metadata.forced } ?: active.subtitles.firstOrNull { it.metadata.`default` }
        else -> active.subtitles.firstOrNull { it.metadata.id == choice }
    }

internal fun castReceiverDiagnosticDetails(target: CastTarget?): Map<String, Any?> {
    if (target == null) return emptyMap()
    // Falls back to id when logicalId is blank.
    return mapOf("receiverFingerprint" to target.logicalId.ifBlank { target.id }.diagnosticFingerprint())
}

internal fun AppUiState.canAuthenticate(): Boolean =
    screen == AppScreen.LOGIN && selectedServer != null && !busy

internal fun AppUiState.containsSensitiveLibraryContent(): Boolean =
    screen in setOf(AppScreen.LIBRARY, AppScreen.IMAGE, AppScreen.PLAYER)

/**
 * An equal revision counts as newer, so only a strictly lower incoming revision keeps the cached
 * item.
 */
internal fun preferNewestPlaybackState(cached: RemoteMedia?, incoming: RemoteMedia): RemoteMedia =
    if (cached != null && incoming.playbackRevision < cached.playbackRevision) cached else incoming

internal fun mergeMediaPlaybackState(
    cached: List<RemoteMedia>,
    incoming: List<RemoteMedia>,
): List<RemoteMedia> {
    // Cached items keep their order. Ids seen only in incoming are appended at the end, and a
    // repeated incoming id is weighed against the earlier winner.
    val byId = LinkedHashMap<String, RemoteMedia>()
    cached.forEach { byId[it.id] = it }
    incoming.forEach { item ->
        byId[item.id] = preferNewestPlaybackState(byId[item.id], item)
    }
    return byId.values.toList()
}

/**
 * Every terminal state except FAILED maps to SCAN_COMPLETED.
 */
private fun CastingDiscoveryStatus.breadcrumb(): CastingBreadcrumb = when (state) {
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

internal fun AppUiState.withVerifiedServer(endpoint: ServerEndpoint): AppUiState {
    // Cached thumbnails and preview frames survive only a server with the same id. The login
    // fields are reset either way.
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

private fun castTarget(device: CastingDevice): CastTarget =
    CastTarget(
        id = device.id,
        name = device.name,
        category = device.category,
        capability = when (device.protocol) {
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
        upnpRenderer = device.renderer,
        secureCastReceiver = device.secureReceiver,
        logicalId = device.logicalId,
    )

/**
 * The frame index is clamped to 0..4, so frame 7 of "a" becomes "a:4" and -1 becomes "a:0".
 */
private fun previewKey(mediaId: String, frameIndex: Int) =
    "$mediaId:${frameIndex.coerceIn(0, 4)}"

// Insertion order is kept, so the oldest entries are evicted first.
private fun boundedBitmaps(
    current: Map<String, Bitmap>,
    key: String,
    bitmap: Bitmap,
    maximum: Int = 180,
): Map<String, Bitmap> {
    // Storing the same bitmap instance under its key returns the map unchanged and skips the copy.
    if (current[key] === bitmap) return current
    return LinkedHashMap(current).apply {
        // Removing first moves a re-added key to the newest position, because put on an existing
        // key keeps its old place.
        remove(key)
        put(key, bitmap)
        // Drops the oldest keys until the cap is met, so adding a 181st entry at the default of
        // 180 evicts one.
        while (size > maximum) remove(keys.first())
    }
}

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
