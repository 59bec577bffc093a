/*
 * Cancel callback that, for a request tagged with a cast trace, schedules cleanup of the
 * undelivered cast using its Authorization header.
 */
package media.obscured.android.data

import okhttp3.Request

internal class DeletePlaybackSessionCancelAction(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let {
            api.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
        }
    }
}
