/*
 * Cancel callback that, when invoked, schedules undelivered-cast cleanup with reason
 * response_cancelled for requests tagged with a CastRequestTrace, passing the Authorization header
 * or an empty string.
 */
package media.obscured.android.data

import okhttp3.Request

internal class PlaybackCancelCallback(
    private val request: Request,
    private val api: AuthenticatedServerApi
) : () -> Unit {
    private fun recordCancel() {
        request.tag<CastRequestTrace>()?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled"
            )
        }
    }

    override fun invoke() {
        recordCancel()
    }
}
