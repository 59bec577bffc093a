/*
 * Adapts a request into a no-argument callback that, when the request has a CastRequestTrace tag,
 * schedules undelivered-cast cleanup with reason response_cancelled.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CastCancelCleanup(
    private val request: Request,
    private val serverApi: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            serverApi.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
