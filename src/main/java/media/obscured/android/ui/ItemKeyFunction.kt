/*
 * Maps a list index to its item's key by looking up the item in items and applying itemKey to it.
 */
package media.obscured.android.ui

class ItemKeyFunction(
    private val itemKey: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        itemKey(items[index])
}
