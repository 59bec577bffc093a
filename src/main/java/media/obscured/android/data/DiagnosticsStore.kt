package media.obscured.android.data

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** One recorded step: what happened, how long after the last play tap (or start), and its fields. */
data class DiagnosticEvent(
    val category: String,
    val name: String,
    val elapsedMs: Long,
    val details: Map<String, String>,
)

/**
 * The app's one diagnostics log. It keeps the newest events in memory only, records exception
 * classes and never their messages, and blanks every value registered through [protect] (media
 * and receiver names) before an event is stored.
 */
class DiagnosticsStore(private val clock: () -> Long = SystemClock::elapsedRealtime) {
    private val mutableEvents = MutableStateFlow<List<DiagnosticEvent>>(emptyList())
    val events: StateFlow<List<DiagnosticEvent>> = mutableEvents
    private val protectedValues = mutableSetOf<String>()
    @Volatile private var origin = clock()
    @Volatile private var scanGeneration = 0L

    /** The cast attempt that requests are traced under; blank while none runs. */
    @Volatile var castAttemptId: String = ""

    fun record(category: String, event: String, details: Map<String, Any?> = emptyMap()) {
        val redacted = synchronized(protectedValues) {
            details.mapValues { (_, value) ->
                val text = value?.toString().orEmpty()
                protectedValues.fold(text) { current, secret -> current.replace(secret, "[protected]") }
            }
        }
        val fields = if (scanGeneration > 0 && category.startsWith("Casting")) redacted + ("scanGeneration" to "$scanGeneration") else redacted
        val entry = DiagnosticEvent(category, event, clock() - origin, fields)
        mutableEvents.update { (it + entry).takeLast(MAX_EVENTS) }
    }

    fun recordException(category: String, event: String, error: Throwable, details: Map<String, Any?> = emptyMap()) =
        record(category, event, mapOf("errorCategory" to error.javaClass.simpleName) + details)

    /** Values that must never appear in the log, such as a media title or a receiver's name. */
    fun protect(vararg values: String) {
        synchronized(protectedValues) { values.filterTo(protectedValues) { it.length >= 3 } }
    }

    fun setScanGeneration(generation: Long) {
        scanGeneration = generation
    }

    /** Times later events from this tap, so the log shows how long each playback step took. */
    fun markPlayTap(mediaId: String) {
        origin = clock()
        record("Playback", "PlayTap", mapOf("media" to diagnosticFingerprint(mediaId)))
    }

    fun endCastAttempt(attemptId: String) {
        if (castAttemptId == attemptId) castAttemptId = ""
    }

    fun clear() {
        mutableEvents.value = emptyList()
    }

    fun exportText(): String = events.value.joinToString("\n") { event ->
        val fields = event.details.entries.joinToString("  ") { "${it.key}=${it.value}" }
        "+${event.elapsedMs} ms ${event.category} ${event.name} $fields".trimEnd()
    }

    private companion object {
        const val MAX_EVENTS = 500
    }
}
