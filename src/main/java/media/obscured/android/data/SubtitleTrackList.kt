/*
 * Serializable holder of remote subtitle tracks, empty when the field is absent.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SubtitleTrackList(val items: List<RemoteSubtitleTrack> = emptyList())
