package media.obscured.android.ui

/**
 * One cast start attempt, tracked by [CastStartOperationGate] until it is finished.
 */
data class CastStartOperation(
  val attemptId: String,
  val mediaId: String,
  val startingPositionMs: Long,
  val receiverId: String = "",
  val stage: String = "requested",
)
