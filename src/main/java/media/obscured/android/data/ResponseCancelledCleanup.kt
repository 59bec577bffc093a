/*
 * Passed to awaitCancellable as the cancellation callback. It schedules undelivered-cast cleanup
 * with reason response_cancelled, and does nothing for requests without a CastRequestTrace.
 */
package media.obscured.android.data

import okhttp3.Request

internal class ResponseCancelledCleanup(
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
