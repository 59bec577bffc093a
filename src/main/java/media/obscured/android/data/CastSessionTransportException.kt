/*
 * Wraps a cast session IOException, reusing its message and cause, and adds flags for how far the
 * exchange got, plus attempt and request IDs.
 */
package media.obscured.android.data

import java.io.IOException

class CastSessionTransportException(
    cause: IOException,
    val requestHeadersSent: Boolean,
    val responseHeadersReceived: Boolean,
    val timedOut: Boolean = false,
    val castAttemptId: String,
    val clientRequestId: String,
    val serverRequestId: String,
    val preparationWindowExceeded: Boolean = false,
) : IOException(cause.message, cause)
