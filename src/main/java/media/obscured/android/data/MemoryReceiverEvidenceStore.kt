/*
 * Keeps receiver evidence in a plain map, so values last only as long as this instance.
 */
package media.obscured.android.data

internal class MemoryReceiverEvidenceStore : ReceiverEvidenceStore {
    private val values = mutableMapOf<String, String>()

    /**
     * Returns null for any key never written.
     */
    override fun read(key: String): String? = values[key]

    override fun write(key: String, value: String) {
        values[key] = value
    }
}
