package media.obscured.android.ui

import media.obscured.android.data.CastProtocol
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.canCastMedia

/**
 * A context video must be available, direct-playable and of a video MIME type.
 */
internal fun eligibleContextVideo(media: RemoteMedia): Boolean = media.available && media.directPlay && media.mimeType.startsWith("video/")

internal fun nextCastItem(
    items: List<RemoteMedia>,
    currentId: String,
    protocol: CastProtocol,
): RemoteMedia? {
    val currentIndex = items.indexOfFirst { it.id == currentId }
    // An unknown currentId gives null rather than starting from the first item.
    if (currentIndex < 0) return null
    // First later item that can be cast with this protocol.
    return items.drop(currentIndex + 1).firstOrNull { it.id != currentId && canCastMedia(it, protocol) }
}
