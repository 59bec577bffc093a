package media.obscured.android.data

import okhttp3.Request

/**
 * Passed as the cancellation hook of awaitCancellable, so it runs when the pending call is
 * cancelled.
 */
internal class ResponseCancelledCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        // Only cast-traced requests need cleanup; a missing Authorization header is sent as an
        // empty string.
        request.tag(CastRequestTrace::class.java)
            ?.let { api.scheduleUndeliveredCastCleanup(it, request.header("Authorization").orEmpty(), "response_cancelled") }
    }
}
