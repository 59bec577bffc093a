package media.obscured.android.ui

internal class GoogleCastUiSetupSucceededFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    /**
     * Passes the setup path and the detail on unchanged.
     */
    override fun invoke(
        setupPath: String,
        detail: String,
    ) {
        viewModel.onGoogleCastUiSetupSucceeded(setupPath, detail)
    }
}
