package media.obscured.android.ui

import media.obscured.android.data.CastControlException

internal suspend fun AppViewModel.runSelectCastTarget(target: CastTarget) {
    // A target without a renderer throws IllegalArgumentException before any request is sent.
    val renderer = requireNotNull(target.renderer)
    val transportState = repository.basicCastTransportState(renderer)
    // Any of these transport states shows the renderer answered the control request.
    if (transportState !in setOf(
            "PLAYING",
            "PAUSED_PLAYBACK",
            "STOPPED",
            "NO_MEDIA_PRESENT",
            "TRANSITIONING",
        )
    ) {
        // Any state outside the set, including an unrecognised one, counts as a failed connection.
        throw CastControlException("The TV did not confirm a usable control connection.")
    }
}
