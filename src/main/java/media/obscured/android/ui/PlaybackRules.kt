package media.obscured.android.ui

import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.SavedMoments

/**
 * A tile asks "Resume" or "Start over" only for an unfinished item with a saved position inside
 * its length (an unknown length counts as long enough).
 */
internal fun needsResumeChoice(media: RemoteMedia): Boolean =
    !media.completed && media.resumePositionMs > 0 &&
        (media.durationMs <= 0 || media.resumePositionMs < media.durationMs)

/**
 * Where playback starts: 0 when starting over or when the server says the item was finished;
 * otherwise the server's resume position from the history start, or the tile's when that has none.
 */
internal fun startPositionFor(media: RemoteMedia, history: PlaybackCheckpoint?, startFromBeginning: Boolean): Long = when {
    startFromBeginning -> 0L
    history?.completed == true -> 0L
    (history?.resumePositionMs ?: 0L) > 0L -> history!!.resumePositionMs
    media.completed -> 0L
    else -> media.resumePositionMs.coerceAtLeast(0L)
}

/**
 * Saved Moments as the editor lists them: markers and skip scenes by where they start (then by
 * name), saved sessions newest change first.
 */
internal fun SavedMoments.ordered(): SavedMoments = SavedMoments(
    markers = markers.sortedWith(compareBy({ it.positionMs }, { it.name }, { it.id })),
    sessions = sessions.sortedWith(compareByDescending<media.obscured.android.data.SavedPlaybackSession> { it.updatedUnixMs }.thenBy { it.name }),
    skipScenes = skipScenes.sortedWith(compareBy({ it.startMs }, { it.endMs }, { it.id })),
)

/**
 * The enabled skip scene whose range [startMs, endMs) holds the position, unless it is the one
 * just skipped (a seek to its end is still on its way).
 */
internal fun skipSceneAt(scenes: List<MediaSkipScene>, positionMs: Long, lastSkippedId: String = ""): MediaSkipScene? =
    scenes.firstOrNull { it.enabled && it.id != lastSkippedId && positionMs >= it.startMs && positionMs < it.endMs }

/** Wait after the n-th refused PIN before the next try: 1 s, doubling, at most 30 s. */
internal fun pinRetryDelayMs(failures: Long): Long =
    if (failures <= 0) 0L else minOf(30_000L, 1_000L shl (failures - 1).coerceAtMost(15).toInt())

/** "m:ss", or "h:mm:ss" from an hour on. */
internal fun playbackClock(ms: Long): String {
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
