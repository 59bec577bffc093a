/*
 * Schedules undelivered-cast cleanup with reason "response_cancelled" when the request carries a
 * cast trace, otherwise does nothing.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CatalogueCancelCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { api.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled") }
    }
}
