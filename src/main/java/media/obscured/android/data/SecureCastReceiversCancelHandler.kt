/*
 * On invocation, schedules undelivered-cast cleanup for requests tagged with a CastRequestTrace,
 * passing the Authorization header (or empty) and reason response_cancelled.
 */
package media.obscured.android.data

import okhttp3.Request

internal class SecureCastReceiversCancelHandler(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let {
            api.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled")
        }
    }
}
