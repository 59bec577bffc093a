/*
 * A no-argument callback that, for requests tagged with a CastRequestTrace, schedules
 * undelivered-cast cleanup on the server with reason response_cancelled.
 */
package media.obscured.android.data

import okhttp3.Request

class HeartbeatCancelHandler(
    val request: Request,
    val server: AuthenticatedServerApi
) : () -> Unit {
    override fun invoke() {
        val trace = request.tag(CastRequestTrace::class.java)
        if (trace != null) {
            server.scheduleUndeliveredCastCleanup(trace, request.header("Authorization").orEmpty(), "response_cancelled")
        }
    }
}
