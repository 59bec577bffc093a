/*
 * Checks retainedFolderAfterRefresh: the open folder is kept if it is still there, otherwise its
 * nearest ancestor from the old tree that survives, otherwise an empty id. A parent chain that
 * loops, x to y and back, still ends with the empty id.
 */
package media.obscured.android.ui

import media.obscured.android.data.LogicalFolder
import org.junit.Assert.assertEquals
import org.junit.Test

class LibraryRefreshTest {
    private fun folder(id: String, parent: String = "") = LogicalFolder(id = id, parentId = parent, name = id, fileCount = 0, directFileCount = 0)

    @Test
    fun openFolderFallsBackToNearestSurvivingAncestor() {
        val before = listOf(folder("a"), folder("b", "a"), folder("c", "b"))
        assertEquals("c", retainedFolderAfterRefresh("c", before, before))
        assertEquals("a", retainedFolderAfterRefresh("c", before, listOf(folder("a"))))
        assertEquals("", retainedFolderAfterRefresh("c", before, emptyList()))
        val cycle = listOf(folder("x", "y"), folder("y", "x"))
        assertEquals("", retainedFolderAfterRefresh("x", cycle, emptyList()))
    }
}
