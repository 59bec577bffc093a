/*
 * Carries a scan's generation number, its LAN environment and its start time in nanoseconds.
 */
package media.obscured.android.data

data class DiscoveryScanContext(
    val generation: Long,
    val environment: LanEnvironment,
    val startedNanos: Long,
)
