/*
 * Does nothing for requests without a CastRequestTrace tag; otherwise schedules undelivered-cast
 * cleanup with the request's Authorization header and a response_cancelled reason.
 */
package media.obscured.android.data

import okhttp3.Request

internal class PlaybackCancelAction(
  private val request: Request,
  private val api: AuthenticatedServerApi,
) : () -> Unit {
  override fun invoke() {
    val trace = request.tag(CastRequestTrace::class.java) ?: return
    api.scheduleUndeliveredCastCleanup(
      trace,
      request.header("Authorization").orEmpty(),
      "response_cancelled",
    )
  }
}
