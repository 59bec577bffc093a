/*
 * Reports the start of Google Cast UI setup to the view model as a no-argument callback.
 */
package media.obscured.android.ui

internal class GoogleCastUiSetupStartedFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onGoogleCastUiSetupStarted()
    }
}
