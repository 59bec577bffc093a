package media.obscured.android.data

/**
 * CastEndDetector treats a durationMs of zero or less as unknown.
 */
data class CastPosition(
    val positionMs: Long,
    val durationMs: Long
)
