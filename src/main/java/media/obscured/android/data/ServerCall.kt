package media.obscured.android.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/** Runs the call; [handler] reads the response. Cancelling the coroutine cancels the call, then runs [onCancel]. */
internal suspend fun <T> Call.awaitCancellable(onCancel: () -> Unit, handler: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            cancel()
            onCancel()
        }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                runCatching { response.use(handler) }
                    .onSuccess { continuation.resume(it) }
                    .onFailure { continuation.resumeWithException(it) }
            }
        })
    }

/** The client with [timeoutMillis] bounding each whole call; null when no bound is given. */
internal fun responseBoundClient(client: OkHttpClient, timeoutMillis: Long?): OkHttpClient? =
    timeoutMillis?.let { client.newBuilder().callTimeout(it, TimeUnit.MILLISECONDS).build() }

/** What a failed decode may log: the error class and the body's size and shape, never its text. */
internal fun safeResponseParseDetails(cause: Throwable, body: String): Map<String, Any?> = mapOf(
    "parseErrorCategory" to cause.javaClass.simpleName,
    "bodyChars" to body.length,
    "bodyIsJsonObject" to body.trimStart().startsWith("{"),
)
