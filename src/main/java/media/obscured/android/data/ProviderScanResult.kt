/*
 * Outcome of a provider scan: state, detail message, optional failure category.
 */
package media.obscured.android.data

data class ProviderScanResult(
    val state: ProviderRunState,
    val safeDetail: String,
    val failureCategory: String = "",
)
