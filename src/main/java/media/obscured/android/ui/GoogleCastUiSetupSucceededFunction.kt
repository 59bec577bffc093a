package media.obscured.android.ui

internal class GoogleCastUiSetupSucceededFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    /**
     * Passes both strings on in the same order, first then second.
     */
    override fun invoke(
        first: String,
        second: String,
    ) {
        viewModel.onGoogleCastUiSetupSucceeded(first, second)
    }
}
