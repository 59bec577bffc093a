package media.obscured.android.ui

/**
 * Default content type for lazy list items: every item maps to null.
 */
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type allows only null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
