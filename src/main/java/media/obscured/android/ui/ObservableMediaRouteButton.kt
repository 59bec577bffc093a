package media.obscured.android.ui

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

internal class ObservableMediaRouteButton(
    context: Context,
    private val onPressed: () -> Unit
) : MediaRouteButton(context) {
    /**
     * Defaults to dropping the failure; performClick then returns false.
     */
    var onClickFailure: (Throwable) -> Unit = {}

    override fun performClick(): Boolean {
        // Signals the press before delegating to MediaRouteButton; failures of the
        // delegated click are reported through onClickFailure instead of being thrown.
        onPressed()
        return try {
            super.performClick()
        } catch (failure: Exception) {
            onClickFailure(failure)
            false
        } catch (failure: LinkageError) {
            onClickFailure(failure)
            false
        }
    }
}
