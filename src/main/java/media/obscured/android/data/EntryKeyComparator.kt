/*
 * Orders map entries by key alone in natural String order, ignoring values.
 */
package media.obscured.android.data

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = compareValues(a.key, b.key)
}
