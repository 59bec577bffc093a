/*
 * Provides a no-argument callback that schedules cleanup of an undelivered cast with reason
 * response_cancelled when the request carries a CastRequestTrace tag. Untagged requests do
 * nothing.
 */
package media.obscured.android.data

import okhttp3.Request

internal class DeleteMarkerCancelHandler(
    private val request: Request,
    private val api: AuthenticatedServerApi
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled"
            )
        }
    }
}
