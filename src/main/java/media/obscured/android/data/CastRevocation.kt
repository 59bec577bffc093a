/*
 * Runs stop even when revoke fails, then rethrows revoke's failure first, otherwise stop's.
 */
package media.obscured.android.data

internal suspend fun revokeThenStop(revoke: suspend () -> Unit, stop: suspend () -> Unit) {
  val revokeResult = runCatching { revoke() }
  val stopResult = runCatching { stop() }
  revokeResult.getOrThrow()
  stopResult.getOrThrow()
}
