/*
 * Readiness outcome: reason is required, while mimeTypes defaults to empty and failed defaults to
 * false.
 */
package media.obscured.android.data

data class CapabilityResult(
    val ready: Boolean,
    val mimeTypes: List<String> = emptyList(),
    val reason: String,
    val failed: Boolean = false,
)
