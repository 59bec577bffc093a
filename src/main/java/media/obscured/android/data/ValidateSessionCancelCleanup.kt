/*
 * When invoked, schedules undelivered-cast cleanup for a request tagged with a CastRequestTrace,
 * passing its Authorization header (empty if absent) and a cancellation reason.
 */
package media.obscured.android.data

import okhttp3.Request

private class ValidateSessionCancelCleanup(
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
