/*
 * Supplies a no-argument cancel callback. When it is invoked on a request tagged with a
 * CastRequestTrace, it schedules cleanup with reason response_cancelled; for untagged requests it
 * does nothing.
 */
package media.obscured.android.data

import okhttp3.Request

class ReconnectHeadsetCancelAction(
            private val request: Request,
            private val serverApi: AuthenticatedServerApi,
        ) : () -> Unit {

            override fun invoke() = cancelUndeliveredCast()

            fun cancelUndeliveredCast() {
                request.tag(CastRequestTrace::class.java)?.let { trace ->
                    serverApi.scheduleUndeliveredCastCleanup(
                        trace,
                        request.header("Authorization").orEmpty(),
                        "response_cancelled",
                    )
                }
            }
        }
