package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Feature flags; any flag missing from the serialized form is read as false.
 */
@Serializable data class Capabilities(
    val directPlay: Boolean = false,
    val transcoding: Boolean = false,
    val remoteMutation: Boolean = false,
    val sharedVault: Boolean = false,
    val casting: Boolean = false,
    val savedMoments: Boolean = false,
    val skipScenes: Boolean = false,
    val thumbnailFrames: Boolean = false,
    val subtitles: Boolean = false,
    val images: Boolean = false,
    val playlists: Boolean = false,
)
