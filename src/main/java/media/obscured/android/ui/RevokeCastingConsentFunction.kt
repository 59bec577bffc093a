/*
 * Adapts the view model's casting consent revoke call into a no-argument callback.
 */
package media.obscured.android.ui

internal class RevokeCastingConsentFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.revokeCastingConsent()
    }
}
