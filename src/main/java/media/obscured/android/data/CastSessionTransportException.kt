package media.obscured.android.data

import java.io.IOException

/**
 * The message and cause come from the wrapped IOException, and the flags record how far the
 * exchange got.
 */
class CastSessionTransportException(
    cause: IOException,
    val requestHeadersSent: Boolean,
    val responseHeadersReceived: Boolean,
    val timedOut: Boolean,
    val castAttemptId: String,
    val clientRequestId: String,
    val serverRequestId: String,
) : IOException(cause.message, cause)
