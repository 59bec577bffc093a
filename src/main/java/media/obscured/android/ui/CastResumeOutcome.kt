package media.obscured.android.ui

/**
 * Result of applying saved resume state on a receiver.
 */
internal data class CastResumeOutcome(
  val positionMs: Long,
  val degraded: Boolean,
  val reason: String = "",
)
