/*
 * Shared Google Cast helpers: the default scan window, an exception label for diagnostics and a
 * suspend bridge for pending results.
 */
package media.obscured.android.data

import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal const val DEFAULT_CAST_SCAN_MS = 12_000L

/**
 * Uses the simple class name, replaces every other character with an underscore and caps the
 * result at 80 characters.
 */
internal fun castFailureCategory(error: Throwable): String = error::class.java.simpleName
    .replace(Regex("[^A-Za-z0-9_.-]"), "_")
    .take(80)
    .ifBlank { "UnknownCastFailure" }

internal suspend fun <R : Result> PendingResult<R>.awaitResult(): R = withTimeout(8_000L) {
    suspendCancellableCoroutine { continuation ->
        setResultCallback { result ->
            if (!continuation.isActive) return@setResultCallback
            if (result.status.isSuccess) continuation.resume(result)
            else continuation.resumeWithException(CastControlException("The Google Cast receiver rejected the playback request (status ${result.status.statusCode}: ${redactDiagnosticText(result.status.statusMessage.orEmpty())})."))
        }
        // Coroutine cancellation, including by the 8-second timeout, also cancels the pending
        // request.
        continuation.invokeOnCancellation { this@awaitResult.cancel() }
    }
}
