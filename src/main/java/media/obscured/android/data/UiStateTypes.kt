package media.obscured.android.data

// Shapes that AppUiState needs and nothing declared; the library and playback issues fill them in.

/** How densely the library grid packs its tiles. */
enum class GridDensity { COMPACT, MEDIUM, LARGE }

/** The player's Saved Moments state for the item on screen. */
data class PlaybackMomentState(val mediaId: String = "")

/** What the player shows while it recovers a broken playback. */
data class PlaybackRecoveryView(val phase: PlaybackRecoveryPhase = PlaybackRecoveryPhase.IDLE)

enum class PlaybackRecoveryPhase { IDLE, RECOVERING, RESUMED, FAILED }
