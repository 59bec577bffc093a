/*
 * Chains a process-wide uncaught-exception handler that first records the crash in the most
 * recently installed evidence store and then passes the throwable to the handler that was
 * registered before it.
 */
package media.obscured.android.data

import java.util.concurrent.atomic.AtomicBoolean

internal object CastingCrashCapture {
    @Volatile
    private var evidence: CastingFailureEvidenceStore? = null
    private val installed = AtomicBoolean(false)

    fun install(store: CastingFailureEvidenceStore) {
        evidence = store
        // A repeated install only swaps the store, and the handler is registered once so it never
        // wraps itself.
        if (!installed.compareAndSet(false, true)) return
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { evidence?.captureUncaught(thread, throwable) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
