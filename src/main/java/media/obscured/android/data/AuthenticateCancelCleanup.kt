/*
 * Cancellation callback that schedules "response_cancelled" cleanup for requests tagged with a
 * CastRequestTrace. For untagged requests it does nothing.
 */
package media.obscured.android.data

import okhttp3.Request

class AuthenticateCancelCleanup(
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
