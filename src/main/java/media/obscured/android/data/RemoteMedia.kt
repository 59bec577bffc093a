/*
 * Holds the metadata for one media item as a serializable data class, and works out whether the
 * item is an image, audio or a book from either its mediaType or its MIME type.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, name, mimeType, available and directPlay must be present, because every
 * other property has a default that fills in when its field is missing.
 */
@Serializable
data class RemoteMedia(
    val id: String,
    val name: String,
    val mimeType: String,
    val mediaType: String = "",
    val mediaFormat: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val author: String = "",
    val chapterCount: Int = 0,
    val container: String = "",
    val videoCodec: String = "",
    val audioCodec: String = "",
    val durationMs: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0L,
    val available: Boolean,
    val directPlay: Boolean,
    val rating: Int = 0,
    val tags: List<String> = emptyList(),
    val playlists: List<String> = emptyList(),
    val hasThumbnail: Boolean = false,
    val invalid: Boolean = false,
    val invalidReason: String = "",
    val unsupportedReason: String = "",
    val lastPlayedUnixMs: Long = 0L,
    val resumePositionMs: Long = 0L,
    val completed: Boolean = false,
    val playbackRevision: Long = 0L,
    val contentIdentity: String = "",
) {
    /**
     * Either check is enough, so mediaType "image" counts even with a mismatched MIME type, and so
     * does "image/png".
     */
    val isImage: Boolean get() = mediaType == "image" || mimeType.startsWith("image/")
    val isAudio: Boolean get() = mediaType == "audio" || mimeType.startsWith("audio/")
    /**
     * Substring checks mean "application/epub+zip" counts as a book. The three flags are
     * independent, so an item may match more than one.
     */
    val isBook: Boolean get() = mediaType == "book" || mimeType == "application/pdf"
        || mimeType.contains("epub") || mimeType.contains("comicbook")
}
