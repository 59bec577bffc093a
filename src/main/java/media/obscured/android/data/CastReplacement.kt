/*
 * Replaces one cast session with another and decides which media can be cast. replaceCastSession
 * cleans up and clears the previous session before it creates and loads the new one, and it checks
 * for cancellation between steps. Any failure after creation revokes the new session.
 */
package media.obscured.android.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Returns false when cleanup succeeds and true when it fails with status 404 and code "not_found";
 * any other ApiException is rethrown.
 */
internal suspend fun cleanupOwnedCastSession(cleanup: suspend () -> Unit): Boolean = try {
  cleanup()
  false
} catch (e: ApiException) {
  if (e.status == 404 && e.code == "not_found") true else throw e
}

internal fun canCastMedia(media: RemoteMedia, protocol: CastProtocol? = null): Boolean {
  if (!media.available) return false
  if (protocol == CastProtocol.AUTHENTICATED_SHIELD) return media.directPlay
  // Parameters are dropped before matching, so "Video/MP4; codecs=avc1" becomes video/mp4.
  val mimeType = media.mimeType.substringBefore(';').trim().lowercase()
  return mimeType in setOf("video/mp4", "video/x-matroska", "video/webm", "video/mpeg", "video/quicktime", "video/x-msvideo", "video/mp2t")
}

suspend fun <T> replaceCastSession(
    cleanupPrevious: suspend () -> Unit,
    clearPrevious: () -> Unit,
    create: suspend () -> T,
    load: suspend (T) -> Unit,
    revokeNew: suspend (T) -> Unit,
): T {
  coroutineContext.ensureActive()
  // NonCancellable keeps a cancellation from interrupting cleanup and clearing once they have
  // started.
  withContext(NonCancellable) {
    cleanupPrevious()
    clearPrevious()
  }
  coroutineContext.ensureActive()
  var created: T? = null
  try {
    created = create()
    coroutineContext.ensureActive()
    load(requireNotNull(created))
    coroutineContext.ensureActive()
    return requireNotNull(created)
  } catch (error: Throwable) {
    // Revoke the new session only if it was created; cleanup failures are attached to the original error.
    withContext(NonCancellable) {
      created?.let { value ->
        try {
          revokeNew(value)
        } catch (cleanupError: Exception) {
          error.addSuppressed(cleanupError)
        }
      }
    }
    throw error
  }
}
