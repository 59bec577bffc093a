/*
 * Called as a no-argument callback when a response is cancelled, it schedules undelivered cast
 * cleanup with reason "response_cancelled", only for requests tagged with a CastRequestTrace.
 */
package media.obscured.android.data

import okhttp3.Request

class AddSkipSceneCancelledCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {

    override fun invoke() {
        val trace = request.tag(CastRequestTrace::class.java) ?: return

        api.scheduleUndeliveredCastCleanup(
            trace,
            request.header("Authorization").orEmpty(),
            "response_cancelled",
        )
    }
}
