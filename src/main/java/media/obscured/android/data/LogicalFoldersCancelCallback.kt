/*
 * Runs as a no-argument cancellation callback: if the request carries a CastRequestTrace tag, it
 * schedules cleanup of the undelivered cast, passing the request's Authorization header or an
 * empty string.
 */
package media.obscured.android.data

import okhttp3.Request

class LogicalFoldersCancelCallback(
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
