/*
 * Wraps injected lock callbacks so any thrown failure becomes a false result.
 */
package media.obscured.android.data

/** Owner for a multicast lease with an injectable platform lock. */
internal class MulticastLease(
    private val acquireBlock: () -> Unit,
    private val heldBlock: () -> Boolean,
    private val releaseBlock: () -> Unit,
) {
    /**
     * True only when acquiring throws nothing and the held check then reports true.
     */
    fun acquire(): Boolean = runCatching {
        acquireBlock()
        heldBlock()
    }.getOrDefault(false)

    fun release(): Boolean {
        // An unheld lease returns false without calling release.
        if (!heldBlock()) return false
        return runCatching {
            releaseBlock()
            true
        }.getOrDefault(false)
    }
}
