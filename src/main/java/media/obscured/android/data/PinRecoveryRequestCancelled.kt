/*
 * On cancellation of a cast-traced request, this schedules cleanup of the undelivered cast using
 * the request's trace and Authorization header.
 */
package media.obscured.android.data

import okhttp3.Request

internal class PinRecoveryRequestCancelled(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {

    override fun invoke() {
        val trace = request.tag(CastRequestTrace::class.java) ?: return
        api.scheduleUndeliveredCastCleanup(
            trace,
            request.header("Authorization").orEmpty(),
            "response_cancelled"
        )
    }
}
