package media.obscured.android.ui

import media.obscured.android.data.RemoteMedia

/** Deterministically navigates the snapshot that supplied the currently selected media. */
internal class PlaybackContext {
    var items: List<RemoteMedia> = emptyList()
        private set

    var index: Int = -1
        private set

    /**
     * Select [media] and freeze its previous/next sequence. Without a new [order], an
     * already-selected item keeps its current position.
     */
    fun select(media: RemoteMedia, order: List<RemoteMedia>? = null) {
        if (order != null) {
            // Copied so later changes to the caller's list cannot shift the frozen sequence.
            items = order.toList()
            // Reset so the lookup below always runs against the new order.
            index = -1
        }
        // Keeps the current position when items repeat an id, instead of jumping to the first
        // match.
        if (items.getOrNull(index)?.id == media.id) return
        // Becomes -1 when media is absent, so adjacent and move return null.
        index = items.indexOfFirst { it.id == media.id }
    }

    /**
     * Look one step in display order and return the first compatible item without
     * changing the selection. Blocked adjacent entries are skipped.
     */
    fun adjacent(direction: Int, eligible: (RemoteMedia) -> Boolean): RemoteMedia? {
        if (index !in items.indices) return null
        // Positive direction scans forward, zero or negative backward. Example: index 2 of 5
        // forward checks 3, then 4.
        val progression = if (direction > 0) index + 1 until items.size else index - 1 downTo 0
        val nextIndex = progression.firstOrNull { eligible(items[it]) } ?: return null
        return items[nextIndex]
    }

    /**
     * Move and commit only a compatible candidate.
     */
    fun move(direction: Int, eligible: (RemoteMedia) -> Boolean): RemoteMedia? {
        if (index !in items.indices) return null
        val progression = if (direction > 0) index + 1 until items.size else index - 1 downTo 0
        val nextIndex = progression.firstOrNull { eligible(items[it]) } ?: return null
        index = nextIndex
        return items[nextIndex]
    }

    fun clear() {
        items = emptyList()
        index = -1
    }

    fun restoreIndex(value: Int) {
        // An out-of-range value clears the selection instead of failing.
        index = if (value in items.indices) value else -1
    }
}
