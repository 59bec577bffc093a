package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class CataloguePage(val items: List<RemoteMedia>, val total: Int)

@Serializable
data class LogicalFolderTree(val items: List<LogicalFolder>)

@Serializable
data class RemotePlaylistCollection(val items: List<RemotePlaylist>)

@Serializable
data class SecureCastReceivers(val items: List<SecureCastReceiver>)

@Serializable
data class SavedMoments(
    val markers: List<MediaMarker>,
    val sessions: List<SavedPlaybackSession>,
    val skipScenes: List<MediaSkipScene>,
)

/** A named place in a media item to resume from later. */
@Serializable
data class SavedPlaybackSession(
    val id: String,
    val assetId: String,
    val name: String,
    val positionMs: Long,
    val durationMs: Long,
    val createdUnixMs: Long = 0,
    val updatedUnixMs: Long = 0,
)

@Serializable
data class SavePlaybackSessionRequest(val name: String, val positionMs: Long, val durationMs: Long)

@Serializable
data class PlaybackRequest(val mediaId: String)

@Serializable
data class PlaybackHeartbeatRequest(val active: Boolean)

@Serializable
data class PlaybackHistoryStartRequest(val startFromBeginning: Boolean)

@Serializable
data class RemoteSubtitleTrack(
    val id: String,
    val available: Boolean,
    val servedFormat: String,
    val forced: Boolean,
    val default: Boolean,
)

/** A subtitle track of one playback, with the URL the player fetches it from. */
data class ActiveSubtitleTrack(val metadata: RemoteSubtitleTrack, val url: String)
