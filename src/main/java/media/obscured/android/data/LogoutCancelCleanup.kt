/*
 * When invoked, schedules response_cancelled cast cleanup for a request that has a
 * CastRequestTrace tag, passing its Authorization header or an empty string. Requests without the
 * tag do nothing.
 */
package media.obscured.android.data

import okhttp3.Request

internal class LogoutCancelCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        val trace = request.tag(CastRequestTrace::class.java)
        if (trace != null) {
            api.scheduleUndeliveredCastCleanup(
                trace,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
