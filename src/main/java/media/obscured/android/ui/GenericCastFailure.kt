/*
 * Pairs a CastFailureLayer value with a message string.
 */
package media.obscured.android.ui

internal data class GenericCastFailure(
    val layer: CastFailureLayer,
    val message: String
)
