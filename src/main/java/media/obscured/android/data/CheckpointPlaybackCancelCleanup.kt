/*
 * When invoked, schedules undelivered cast-session cleanup with reason response_cancelled for a
 * request tagged with CastRequestTrace; an untraced request does nothing.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CheckpointPlaybackCancelCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
