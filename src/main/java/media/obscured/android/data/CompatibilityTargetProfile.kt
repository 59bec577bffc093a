/*
 * Describes a target's container, codecs and numeric limits as one immutable record that can be
 * serialized.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take the defaults below rather than causing a failure.
 */
@Serializable
data class CompatibilityTargetProfile(
    val container: String = "",
    val videoCodec: String = "",
    val videoProfile: String = "",
    val audioCodec: String = "",
    val maximumWidth: Int = 0,
    val maximumHeight: Int = 0,
    val maximumFrameRate: Double = 0.0,
    val videoBitDepth: Int = 0,
    val audioChannels: Int = 0,
    val maximumVideoLevel: Int = 0,
    val maximumVideoBitrate: Long = 0,
)
