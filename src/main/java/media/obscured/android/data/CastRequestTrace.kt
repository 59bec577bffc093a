package media.obscured.android.data

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tags one request made for a cast attempt. The server client's event listener fills the header
 * flags and the server's ids as the exchange goes, so a failure can say how far it got and which
 * server session to clean up.
 */
class CastRequestTrace(val castAttemptId: String, val clientRequestId: String) {
    @Volatile var requestSequence: Long = 0
    val requestHeadersSent = AtomicBoolean()
    val responseHeadersReceived = AtomicBoolean()
    @Volatile var serverRequestId: String = ""
    @Volatile var castSessionId: String = ""
    val cleanupScheduled = AtomicBoolean()
}
