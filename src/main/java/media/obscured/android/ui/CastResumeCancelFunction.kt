/*
 * Adapts the view model's cast resume cancel call into a no-argument callback.
 */
package media.obscured.android.ui

internal class CastResumeCancelFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelCastResume()
    }
}
