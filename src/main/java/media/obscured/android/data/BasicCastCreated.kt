/*
 * Holds a serializable record for a created cast: stream URL, media details, compatibility plan
 * and target profile, representation, and expiry time.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing, but id, streamUrl, mimeType, size, title,
 * compatible and expiresUnixMs must be present.
 */
@Serializable
data class BasicCastCreated(
    val id: String,
    val streamUrl: String,
    val mimeType: String,
    val size: Long,
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val title: String,
    val compatible: Boolean,
    val compatibilityWarning: String = "",
    val compatibilityPlan: String = "DIRECT_PLAY",
    val targetProfile: CompatibilityTargetProfile = CompatibilityTargetProfile(),
    val seekable: Boolean = true,
    val castAttemptId: String = "",
    val representationId: String = "",
    val representation: RepresentationContract = RepresentationContract(),
    val expiresUnixMs: Long
)
