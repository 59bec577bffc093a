/*
 * Bundles a playback's id, stream address, MIME type, media and subtitle tracks, which default to
 * none.
 */
package media.obscured.android.data

data class ActivePlayback(
    val playbackId: String,
    val streamUrl: String,
    val mimeType: String,
    val media: RemoteMedia,
    val subtitles: List<ActiveSubtitleTrack> = emptyList(),
)
