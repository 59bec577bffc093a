/*
 * Schedules the "response_cancelled" cleanup of an undelivered cast when invoked, but only if the
 * request carries a CastRequestTrace tag.
 */
package media.obscured.android.data

import okhttp3.Request

internal class SendSecureCastOnCancel(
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
