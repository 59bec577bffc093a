package media.obscured.android.data

import okhttp3.Request

// Schedules cleanup of an undelivered cast request when the call is cancelled.
internal class StartPairingResponseCancelled(
    private val request: Request,
    private val api: AuthenticatedServerApi,
) : Function0<Unit> {
    override fun invoke() {
        // Requests without a CastRequestTrace tag need no cleanup. A missing Authorization header
        // is passed as empty.
        request.tag(CastRequestTrace::class.java)?.let {
            api.scheduleUndeliveredCastCleanup(
                it,
                request.header("Authorization").orEmpty(),
                "response_cancelled",
            )
        }
    }
}
