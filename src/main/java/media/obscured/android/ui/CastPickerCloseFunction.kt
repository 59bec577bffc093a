/*
 * Adapts the view model's cast picker close call into a no-argument callback.
 */
package media.obscured.android.ui

internal class CastPickerCloseFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeCastPicker()
    }
}
