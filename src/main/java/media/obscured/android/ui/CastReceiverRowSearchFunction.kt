/*
 * Runs the same view model cast target search as CastPickerSearchFunction, as a no-argument
 * callback.
 */
package media.obscured.android.ui

internal class CastReceiverRowSearchFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.searchCastTargets()
    }
}
