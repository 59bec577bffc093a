package media.obscured.android.data

/** How densely the library grid packs its tiles. */
enum class GridDensity { COMPACT, MEDIUM, LARGE }

/**
 * The player's Saved Moments state for the item on screen: which item, and the skip scene last
 * jumped over (so one pass through a scene skips it once).
 */
data class PlaybackMomentState(val mediaId: String = "", val lastSkippedSceneId: String = "")

/** What the player shows while it recovers a broken playback, with the failure text when FAILED. */
data class PlaybackRecoveryView(
    val phase: PlaybackRecoveryPhase = PlaybackRecoveryPhase.IDLE,
    val message: String = "",
)

enum class PlaybackRecoveryPhase { IDLE, RECOVERING, RESUMED, FAILED }
