/*
 * Serializable video width and height with optional maximum frame rate.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * maxFrameRate defaults to 0.0 when omitted.
 */
@Serializable
data class VideoSizeSupport(val width: Int, val height: Int, val maxFrameRate: Double = 0.0)
