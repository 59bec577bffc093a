/*
 * Cancel callback that schedules undelivered-Cast cleanup with reason "response_cancelled" for
 * requests tagged with a CastRequestTrace.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CastRequestCancelCallback(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    /**
     * Untagged requests do nothing here.
     */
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
