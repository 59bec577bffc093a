/*
 * Adapts the view model's cast target search into a no-argument callback.
 */
package media.obscured.android.ui

internal class CastPickerSearchFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.searchCastTargets()
    }
}
