package media.obscured.android.ui

/**
 * Result of cast UI setup, with the error category and the primary error category.
 */
data class CastUiSetupOutcome(
  val available: Boolean,
  val setupPath: String,
  val errorCategory: String = "",
  val primaryErrorCategory: String = "",
)
