/*
 * Snapshot of a cast session, defaulting to an idle stage with no device, endpoint or progress.
 */
package media.obscured.android.data

data class CastProviderState(
    val stage: String = "idle",
    val deviceId: String = "",
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val volume: Double = 0.0,
    val endpoint: CastingDevice? = null,
    val finished: Boolean = false
)
