/*
 * Keeps at most one cast start attempt under a synchronized lock. begin fills the slot only when
 * it is empty. attachReceiver and transition replace the attempt with an updated copy only when
 * the attempt id matches. finish empties the slot and calls onFinished. A caller with an old
 * attempt id gets null or false and cannot change a newer attempt.
 */
package media.obscured.android.ui

import java.util.UUID

/** Thread-safe state holder for the current serialized cast start operation. */
class CastStartOperationGate(
  private val createAttemptId: () -> String = { "cast-${UUID.randomUUID().toString().replace("-", "")}" },
  private val onFinished: (String) -> Unit = {},
) {
  private var operation: CastStartOperation? = null

  @Synchronized
  fun begin(mediaId: String, startingPositionMs: Long = 0L): CastStartOperation? {
    // A second begin while an attempt is held returns null, and a negative start position is
    // clamped, so -500 becomes 0.
    if (operation != null) return null
    return CastStartOperation(
      attemptId = createAttemptId(),
      mediaId = mediaId,
      startingPositionMs = startingPositionMs.coerceAtLeast(0L),
    ).also { operation = it }
  }

  @Synchronized
  fun current(): CastStartOperation? = operation

  @Synchronized
  fun attachReceiver(
    attemptId: String,
    receiverId: String,
  ): CastStartOperation? {
    val current = operation ?: return null
    // A receiver can be attached only once per attempt, so a second attach returns null.
    if (current.attemptId != attemptId || current.receiverId.isNotEmpty()) return null
    operation = current.copy(
      receiverId = receiverId,
      stage = "receiver_selected",
    )
    return operation
  }

  @Synchronized
  fun transition(
    attemptId: String,
    stage: String,
  ): CastStartOperation? {
    val current = operation ?: return null
    if (current.attemptId != attemptId) return null
    operation = current.copy(stage = stage)
    return operation
  }

  @Synchronized
  fun isCurrent(attemptId: String): Boolean = operation?.attemptId == attemptId

  @Synchronized
  fun finish(attemptId: String): Boolean = finish(attemptId) {}

  @Synchronized
  fun finish(
    attemptId: String,
    beforeRelease: (CastStartOperation) -> Unit,
  ): Boolean {
    val current = operation ?: return false
    if (current.attemptId != attemptId) return false
    try {
      beforeRelease(current)
    } finally {
      // The slot is cleared and onFinished runs even when beforeRelease throws, so a failing
      // callback cannot block later attempts, and the exception still propagates.
      operation = null
      onFinished(attemptId)
    }
    return true
  }
}
