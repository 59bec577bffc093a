/*
 * Holds a provider's run state and detail text, which default to IDLE and "Not started".
 */
package media.obscured.android.data

data class ProviderStatus(
    val state: ProviderRunState = ProviderRunState.IDLE,
    val safeDetail: String = "Not started",
)
