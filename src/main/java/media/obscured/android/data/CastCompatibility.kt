/*
 * Result of castCompatibility: a likely-to-play flag and a warning, empty when none applies.
 */
package media.obscured.android.data

data class CastCompatibility(
    val likelyCompatible: Boolean,
    val warning: String
)
