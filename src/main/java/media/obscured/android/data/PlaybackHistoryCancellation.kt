/*
 * Callback that, when invoked, schedules response_cancelled cleanup for a request tagged with a
 * CastRequestTrace and does nothing otherwise.
 */
package media.obscured.android.data

import okhttp3.Request

internal class PlaybackHistoryCancellation(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
        }
    }
}
