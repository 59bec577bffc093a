package media.obscured.android.ui

internal class GoogleCastUiExceptionFunction(
    private val viewModel: AppViewModel,
) : (String, Throwable) -> Unit {
    /**
     * Forwards message and throwable as given; nothing is caught here.
     */
    override fun invoke(
        message: String,
        error: Throwable,
    ) {
        viewModel.onGoogleCastUiException(message, error)
    }
}
