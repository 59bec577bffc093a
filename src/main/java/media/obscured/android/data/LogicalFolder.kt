/*
 * Serializable folder linked to its parent by id, with total and direct file counts and media ids.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class LogicalFolder(
    val id: String,
    val parentId: String = "",
    val name: String,
    val fileCount: Int,
    val directFileCount: Int,
    val mediaIds: List<String> = emptyList(),
    val root: Boolean = false
)
