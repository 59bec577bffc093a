/*
 * When a request carrying a cast trace is cancelled, asks the API to schedule cleanup with its
 * Authorization header (empty if absent); untraced requests do nothing.
 */
package media.obscured.android.data

import okhttp3.Request

class StopBasicCastRequestCancelled(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) {
    operator fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
