/*
 * Adapts the view model's Google Cast picker press handler into a no-argument callback.
 */
package media.obscured.android.ui

internal class GoogleCastPickerPressedFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onGoogleCastPickerPressed()
    }
}
