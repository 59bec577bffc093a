package media.obscured.android.data

/**
 * Reports a natural end of playback at most once, and only after playback
 * has been observed.
 */
class CastEndDetector {
    private var observedPlayback = false
    private var consumed = false

    fun observe(status: CastTransportStatus, position: CastPosition): Boolean {
        // PLAYING must be seen first, so a receiver already stopped when observed is not reported
        // as finished.
        if (status.state == "PLAYING") observedPlayback = true
        // An "unavailable" stop counts only when the position reached a known, positive duration.
        val finished = !consumed && observedPlayback && status.state == "STOPPED" &&
            (status.stoppedReason == "finished" ||
                status.stoppedReason == "unavailable" &&
                position.durationMs > 0 &&
                position.positionMs >= position.durationMs)
        // consumed is never reset, so each playback needs a new detector.
        if (finished) consumed = true
        return finished
    }
}
