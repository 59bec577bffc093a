/*
 * Acts as a zero-argument cancellation callback that schedules response_cancelled cleanup when the
 * request carries a CastRequestTrace tag; untagged requests do nothing.
 */
package media.obscured.android.data

import okhttp3.Request

internal class UndeliveredCastCleanupOnCancel(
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
