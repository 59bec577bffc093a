/*
 * Serializable named millisecond span to skip; enabled is true unless given.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipSceneRequest(
    val startMs: Long,
    val endMs: Long,
    val name: String,
    val enabled: Boolean = true,
)
