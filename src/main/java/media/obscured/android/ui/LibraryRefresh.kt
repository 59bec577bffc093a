/*
 * Picks the folder to keep selected after a refresh: the previous folder if it still exists,
 * otherwise its nearest surviving ancestor in the old tree, otherwise blank.
 */
package media.obscured.android.ui

import media.obscured.android.data.LogicalFolder

internal fun retainedFolderAfterRefresh(
    previousId: String,
    before: List<LogicalFolder>,
    after: List<LogicalFolder>
): String {
    if (previousId.isBlank()) return ""
    val afterIds = after.mapTo(mutableSetOf(), LogicalFolder::id)
    val parentById = before.associate { folder -> folder.id to folder.parentId }
    val visited = mutableSetOf<String>()
    var candidate = previousId
    // The visited set ends the walk if parentId links form a cycle.
    while (candidate.isNotBlank() && visited.add(candidate)) {
        if (candidate in afterIds) return candidate
        candidate = parentById[candidate].orEmpty()
    }
    return ""
}
