/*
 * Runs as a no-argument callback: when the request carries a CastRequestTrace tag, it schedules
 * undelivered-cast cleanup with that trace, the Authorization header (or empty), and reason
 * response_cancelled.
 */
package media.obscured.android.data

import okhttp3.Request

internal class CastSettingsCancelAction(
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
