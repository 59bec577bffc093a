/*
 * Keeps provider on/off flags in the evidence store under provider.<id>; ids outside included are
 * always disabled.
 */
package media.obscured.android.data

class ProviderConfiguration(
    val included: Set<String>,
    private val store: ReceiverEvidenceStore,
    private val event: (String, String) -> Unit = { _, _ -> },
) {
    fun enabled(id: String): Boolean {
        // Any stored value other than "false", including none, counts as enabled.
        return id in included && store.read("provider.$id") != false.toString()
    }

    fun setEnabled(id: String, enabled: Boolean) {
        require(id in included) { "Provider is not included in this build" }
        store.write("provider.$id", enabled.toString())
        // The event fires only after the write succeeds.
        event(if (enabled) "Enabled" else "Disabled", id)
    }
}
