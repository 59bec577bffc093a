/*
 * When invoked, schedules cast cleanup marked "response_cancelled" for a request carrying a
 * CastRequestTrace tag, passing its Authorization header or an empty string; untagged requests do
 * nothing.
 */
package media.obscured.android.data

import okhttp3.Request

class DeleteSkipSceneCancelAction(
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
