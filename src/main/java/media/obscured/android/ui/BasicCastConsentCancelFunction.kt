/*
 * Adapts the view model's basic consent cancel call into a no-argument callback.
 */
package media.obscured.android.ui

internal class BasicCastConsentCancelFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelBasicConsent()
    }
}
