/*
 * Derives the receiver picker's action, button label and enabled state from a CastTarget, and
 * moves AppUiState through a receiver's connection states. beginReceiverConnection marks one
 * target CONNECTING, and completeReceiverConnection installs a target, such as the CONNECTED copy
 * connectReceiver returns after checking the receiver's address, as the connected one.
 * withDisconnectedReceiver and refreshReceiverConnection later mark receivers lost or re-probe
 * them. Every AppUiState function returns a modified copy. castTargets and connectedReceiver can
 * hold separate copies of the same receiver, so a connection change has to update both.
 */
package media.obscured.android.ui

import media.obscured.android.data.CastControlException
import media.obscured.android.data.CastDeviceState
import media.obscured.android.data.CastProtocol
import media.obscured.android.data.RemoteMedia

/**
 * Google Cast and UPnP renderer targets yield CONNECT whenever they are selectable, with or
 * without media; only other protocols reach the media check, so a selectable target of another
 * protocol with hasMedia false gives CHOOSE_MEDIA.
 */
internal fun receiverAction(target: CastTarget, hasMedia: Boolean): ReceiverAction = when {
    !target.selectable -> ReceiverAction.UNAVAILABLE
    target.protocol in setOf(CastProtocol.GOOGLE_CAST, CastProtocol.UPNP_MEDIA_RENDERER) -> ReceiverAction.CONNECT
    !hasMedia -> ReceiverAction.CHOOSE_MEDIA
    else -> ReceiverAction.CAST
}

/**
 * Unlike receiverAction, this ignores selectable. For controllable protocols the connection state
 * is checked before media, so a CONNECTED target reads Disconnect without media and Cast with it,
 * while an AVAILABLE one reads Cast or Connect.
 */
internal fun receiverButtonLabel(target: CastTarget, hasMedia: Boolean): String = when {
    target.protocol in setOf(CastProtocol.GOOGLE_CAST, CastProtocol.UPNP_MEDIA_RENDERER) -> when {
        target.connection == ReceiverConnection.CONNECTING -> if (hasMedia) "Starting…" else "Connecting…"
        target.connection == ReceiverConnection.CONNECTED -> if (hasMedia) "Cast" else "Disconnect"
        target.connection == ReceiverConnection.FAILED -> "Retry"
        hasMedia -> "Cast"
        else -> "Connect"
    }
    hasMedia -> "Cast"
    else -> "Select"
}

/**
 * Asks [connect] for the receiver's current address and only marks the target
 * connected when that address still matches the one it was discovered with.
 */
suspend fun connectReceiver(
    target: CastTarget,
    connect: suspend (String) -> String,
): CastTarget {
    // Only a leading "cast:" is stripped; an id without it is passed to connect unchanged.
    val deviceId = target.id.removePrefix("cast:")
    val activeEndpoint = connect(deviceId)
    // A blank answer is rejected even when receiverIp is also blank, and any other mismatch throws
    // instead of returning a target.
    if (activeEndpoint.isBlank() || activeEndpoint != target.receiverIp) {
        throw CastControlException("The receiver address changed. Search again before casting.")
    }
    return target.copy(
        statusText = "Connected in Google Cast",
        selectable = true,
        connection = ReceiverConnection.CONNECTED,
    )
}

/**
 * Checks run in order: unselectable, busy, then a connection already in progress each disable the
 * button. FAILED or AVAILABLE targets stay enabled while selectable, and hasMedia plays no part.
 */
internal fun receiverButtonEnabled(target: CastTarget, hasMedia: Boolean, busy: Boolean): Boolean = when {
    !target.selectable -> false
    busy -> false
    target.connection == ReceiverConnection.CONNECTING -> false
    else -> true
}

internal fun AppUiState.beginReceiverConnection(target: CastTarget): AppUiState = copy(
    castConnectingId = target.id,
    message = "Connecting to ${target.name}…",
    castStage = "Connecting to ${target.name}…",
    error = "",
    castTargets = castTargets.map {
        // Only the entry with a matching id changes; the cleared error keeps an earlier failure
        // from showing during the new attempt.
        if (it.id == target.id) it.copy(
            statusText = "Connecting to TV controls…",
            connection = ReceiverConnection.CONNECTING,
        ) else it
    },
)

internal fun AppUiState.completeReceiverConnection(target: CastTarget, media: RemoteMedia?): AppUiState = copy(
    castConnectingId = null,
    connectedReceiver = target,
    castPickerMedia = media,
    message = "Connected to ${target.name}",
    castStage = "Connected to ${target.name}",
    error = "",
    castTargets = castTargets.map {
        when {
            // The passed target replaces the list entry whole, so its statusText, selectable and
            // connection come from the caller, such as the copy connectReceiver returns.
            it.id == target.id -> target
            // Every other controllable receiver drops back to available.
            it.protocol in setOf(CastProtocol.GOOGLE_CAST, CastProtocol.UPNP_MEDIA_RENDERER) -> it.copy(
                selectable = it.state == CastDeviceState.READY_TO_CAST,
                connection = ReceiverConnection.AVAILABLE,
            )
            else -> it
        }
    },
)

/**
 * Leaves castTargets and message untouched while setting connectedReceiver and
 * castPickerMedia.
 */
internal fun AppUiState.forConnectedMedia(target: CastTarget, media: RemoteMedia): AppUiState = copy(
    connectedReceiver = target,
    castPickerMedia = media,
    castStage = "Connected to ${target.name}",
    error = "",
)

internal fun AppUiState.withDisconnectedReceiver(target: CastTarget): AppUiState = copy(
    connectedReceiver = connectedReceiver?.let {
        // The receiver stays in connectedReceiver but is marked DISCONNECTED and unselectable; a
        // null or differently identified receiver is kept as is.
        if (it.id == target.id) it.copy(
            selectable = false,
            connection = ReceiverConnection.DISCONNECTED,
        ) else it
    },
    message = "TV connection lost",
    castStage = "TV controls are unreachable. Reconnect before casting.",
    castTargets = castTargets.map {
        if (it.id == target.id) it.copy(
            statusText = "TV controls are unreachable — press Connect to retry",
            selectable = false,
            connection = ReceiverConnection.DISCONNECTED,
        ) else it
    },
)

internal fun AppUiState.refreshReceiverConnection(isConnected: (CastTarget) -> Boolean): AppUiState {
    val refreshedTargets = castTargets.map { target ->
        when {
            // Only Google Cast targets are probed with isConnected. One that was CONNECTED and now
            // fails the probe becomes DISCONNECTED, while AVAILABLE, CONNECTING or FAILED targets
            // that fail it stay unchanged.
            target.protocol != CastProtocol.GOOGLE_CAST -> target
            isConnected(target) -> target.copy(
                selectable = true,
                connection = ReceiverConnection.CONNECTED,
                statusText = "Connected in Google Cast",
            )
            target.connection == ReceiverConnection.CONNECTED -> target.copy(
                selectable = false,
                connection = ReceiverConnection.DISCONNECTED,
                statusText = "Disconnected — press Connect to reconnect",
            )
            else -> target
        }
    }
    // A UPnP receiver is kept without calling isConnected, and any other receiver is kept only
    // while it passes the probe. Otherwise the first CONNECTED refreshed target takes its place,
    // or null if there is none. A kept receiver is the old object, not its refreshed copy in
    // castTargets.
    val active = connectedReceiver
        ?.takeIf { active -> active.protocol == CastProtocol.UPNP_MEDIA_RENDERER || isConnected(active) }
        ?: refreshedTargets.firstOrNull { it.connection == ReceiverConnection.CONNECTED }
    return copy(castTargets = refreshedTargets, connectedReceiver = active)
}
