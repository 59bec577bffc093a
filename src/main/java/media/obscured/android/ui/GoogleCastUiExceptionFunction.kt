package media.obscured.android.ui

internal class GoogleCastUiExceptionFunction(
    private val viewModel: AppViewModel,
) : (String, Throwable) -> Unit {
    /**
     * Forwards source and throwable as given; nothing is caught here.
     */
    override fun invoke(
        source: String,
        error: Throwable,
    ) {
        viewModel.onGoogleCastUiException(source, error)
    }
}
