/*
 * Forwards a Google Cast UI setup failure message unchanged to the view model.
 */
package media.obscured.android.ui

internal class GoogleCastUiSetupFailedFunction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.onGoogleCastUiSetupFailed(message)
    }
}
