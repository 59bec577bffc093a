/*
 * A cancel hook that, when invoked, schedules "response_cancelled" cleanup only for
 * CastRequestTrace-tagged requests, passing the Authorization header or an empty string.
 */
package media.obscured.android.data

import okhttp3.Request

class SavePlaybackSessionCancelAction(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        request.tag(CastRequestTrace::class.java)?.let {
            api.scheduleUndeliveredCastCleanup(
                it,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
