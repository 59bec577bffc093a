/*
 * Maps a list index to its item's content type by looking up the item in items and applying
 * itemContentType to it; an index outside the list throws.
 */
package media.obscured.android.ui

class ItemContentTypeFunction(
    private val itemContentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        itemContentType(items[index])
}
