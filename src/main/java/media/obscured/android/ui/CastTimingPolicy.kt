/*
 * Fixed timings for cast stop detection, resume retries with backoff, and renderer readiness
 * polling.
 */
package media.obscured.android.ui

object CastTimingPolicy {
  const val stoppedAtZeroDecisionMs = 12_000L
  const val resumeAttempts = 3
  const val resumeBackoffBaseMs = 650L
  const val rendererReadinessPollMs = 500L
  const val rendererReadinessMaximumMs = 20_000L
}
