/*
 * Runs as a no-argument callback when a response is cancelled, asking the API to schedule cleanup
 * for a traced cast request.
 */
package media.obscured.android.data

import okhttp3.Request

internal class ExecuteJsonCancelHandler(
  private val request: Request,
  private val api: AuthenticatedServerApi
) : () -> Unit {
  override fun invoke() {
    // Requests without a CastRequestTrace tag do nothing, and a missing Authorization header is
    // passed on as empty.
    request.tag(CastRequestTrace::class.java)?.let { trace ->
      api.scheduleUndeliveredCastCleanup(
        trace,
        request.header("Authorization").orEmpty(),
        "response_cancelled"
      )
    }
  }
}
