package media.obscured.android.data

import okhttp3.Request

internal class ResponseCancelledCleanup(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : () -> Unit {
    override fun invoke() {
        cleanup()
    }

    fun cleanup() {
        // Only requests tagged with a CastRequestTrace get cleanup; a missing Authorization header
        // is sent as empty.
        request.tag(CastRequestTrace::class.java)?.let { trace ->
            api.scheduleUndeliveredCastCleanup(
                trace = trace,
                authorizationHeader = request.header("Authorization").orEmpty(),
                reason = "response_cancelled",
            )
        }
    }
}
