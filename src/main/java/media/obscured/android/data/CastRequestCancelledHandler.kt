/*
 * On invocation, schedules undelivered-cast cleanup through the API for requests tagged with a
 * CastRequestTrace, passing the Authorization header (empty if absent); untagged requests are
 * ignored.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CastRequestCancelledHandler(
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
