/*
 * Keeps a persistent record of one casting picker session in private SharedPreferences, so a crash
 * or a run that never closed can be reported on a later launch. arm() starts a run with a stage
 * and a trail of timestamped breadcrumbs, mark() extends it, and closeGracefully() ends it. If the
 * process dies while armed, captureUncaught() copies the live stage and trail into crash keys. On
 * the next start, restorePreviousRun() copies them into interrupted keys. Every stored or reported
 * value passes through a whitelisting sanitizer with a length cap, and each write uses commit(),
 * so it is synchronous.
 */
package media.obscured.android.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant

/**
 * The injected now supplies the ISO-8601 text for crash and interrupted timestamps, while trail
 * entries use System.currentTimeMillis directly.
 */
class CastingFailureEvidenceStore(
    context: Context,
    private val clientVersion: String,
    private val buildCommit: String,
    private val now: () -> String = { Instant.now().toString() }
) {
    // Only the application context is used to open the preferences file.
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE
    )

    // Must run in a new process before arm(): arm() sets the armed flag itself, so calling it
    // first would make the current run look interrupted. Nothing here deletes evidence; only
    // clear() does, so every call records the same event again until then.
    fun restorePreviousRun(diagnostics: DiagnosticsStore) {
        // A still-armed flag means the last run never reached closeGracefully(). This includes a
        // crashed run, because captureUncaught() does not disarm, so after a crash both crash and
        // interrupted keys exist.
        if (preferences.getBoolean(KEY_ARMED, false)) {
            preferences.edit()
                .putString(KEY_INTERRUPTED_AT, now())
                .putString(KEY_INTERRUPTED_STAGE, safeToken(preferences.getString(KEY_STAGE, "unknown")))
                .putString(KEY_INTERRUPTED_TRAIL, safeTrail(preferences.getString(KEY_TRAIL, "")))
                .putString(KEY_INTERRUPTED_BUILD, safeBuild(preferences.getString(KEY_ACTIVE_BUILD, "unknown")))
                .putBoolean(KEY_ARMED, false)
                .commit()
        }
        // When both records exist, only the crash is reported; the interrupted one is recorded
        // only when no crash keys are present.
        if (preferences.contains(KEY_CRASH_AT)) {
            diagnostics.record(
                "CastingRecovery",
                "PreviousCrashCaptured",
                mapOf(
                    "capturedAt" to safeTimestamp(preferences.getString(KEY_CRASH_AT, "unknown")),
                    "stage" to safeToken(preferences.getString(KEY_CRASH_STAGE, "unknown")),
                    "errorCategory" to safeToken(preferences.getString(KEY_CRASH_ERROR, "unknown")),
                    "threadCategory" to safeToken(preferences.getString(KEY_CRASH_THREAD, "unknown")),
                    "topFrame" to safeFrame(preferences.getString(KEY_CRASH_FRAME, "unknown")),
                    "trail" to safeTrail(preferences.getString(KEY_CRASH_TRAIL, "")),
                    "sourceBuild" to safeBuild(preferences.getString(KEY_CRASH_BUILD, "unknown"))
                )
            )
        } else if (preferences.contains(KEY_INTERRUPTED_AT)) {
            diagnostics.record(
                "CastingRecovery",
                "PreviousRunInterrupted",
                mapOf(
                    "capturedAt" to
                        safeTimestamp(preferences.getString(KEY_INTERRUPTED_AT, "unknown")),
                    "stage" to
                        safeToken(preferences.getString(KEY_INTERRUPTED_STAGE, "unknown")),
                    "trail" to safeTrail(preferences.getString(KEY_INTERRUPTED_TRAIL, "")),
                    "sourceBuild" to
                        safeBuild(preferences.getString(KEY_INTERRUPTED_BUILD, "unknown"))
                )
            )
        }
    }

    fun installCrashCapture() {
        CastingCrashCapture.install(this)
    }

    // Starts a run unconditionally: any earlier stage and trail are replaced by a single
    // PICKER_OPEN_REQUESTED entry. The build label is stored so later crash or interrupted records
    // report which build produced them.
    fun arm() {
        preferences.edit()
            .putBoolean(KEY_ARMED, true)
            .putString(KEY_ACTIVE_BUILD, safeBuild("$clientVersion@$buildCommit"))
            .putString(
                KEY_STAGE,
                CastingBreadcrumb.PICKER_OPEN_REQUESTED.token
            )
            .putString(
                KEY_TRAIL,
                trailEntry(CastingBreadcrumb.PICKER_OPEN_REQUESTED)
            )
            .commit()
    }

    // Does nothing unless armed, so breadcrumbs before arm() or after closeGracefully() are
    // dropped.
    fun mark(breadcrumb: CastingBreadcrumb) {
        if (!preferences.getBoolean(KEY_ARMED, false)) {
            return
        }
        // Keeps the newest 15 entries and appends one, capping the trail at MAX_TRAIL_ENTRIES;
        // with 16 stored, the oldest is dropped and the count stays 16.
        val entries = preferences.getString(KEY_TRAIL, "").orEmpty()
            .split(',')
            .filter(String::isNotBlank)
            .takeLast(MAX_TRAIL_ENTRIES - 1) +
            trailEntry(breadcrumb)
        preferences.edit()
            .putString(KEY_STAGE, breadcrumb.token)
            .putString(KEY_TRAIL, safeTrail(entries.joinToString(",")))
            .commit()
    }

    // The order matters: mark() is ignored once disarmed, so PICKER_CLOSED must be written before
    // the flag is cleared. Stage and trail stay stored, but exportText and restorePreviousRun
    // ignore them while disarmed.
    fun closeGracefully() {
        if (!preferences.getBoolean(KEY_ARMED, false)) {
            return
        }
        mark(CastingBreadcrumb.PICKER_CLOSED)
        preferences.edit().putBoolean(KEY_ARMED, false).commit()
    }

    // Removes every key, including saved crash and interrupted evidence and the armed flag.
    fun clear() {
        preferences.edit().clear().commit()
    }

    // Emits one line per record present, in the order crash, interrupted, active run, joined by
    // newlines. It yields an empty string when there is none. Unlike restorePreviousRun, it
    // reports both crash and interrupted records.
    fun exportText(): String = buildList {
        if (preferences.contains(KEY_CRASH_AT)) {
            add(
                "CastingRecovery/PersistentCrash" +
                    " capturedAt=${safeTimestamp(preferences.getString(KEY_CRASH_AT, "unknown"))}" +
                    " stage=${safeToken(preferences.getString(KEY_CRASH_STAGE, "unknown"))}" +
                    " errorCategory=${safeToken(preferences.getString(KEY_CRASH_ERROR, "unknown"))}" +
                    " threadCategory=${safeToken(preferences.getString(KEY_CRASH_THREAD, "unknown"))}" +
                    " topFrame=${safeFrame(preferences.getString(KEY_CRASH_FRAME, "unknown"))}" +
                    " trail=${safeTrail(preferences.getString(KEY_CRASH_TRAIL, ""))}" +
                    " sourceBuild=${safeBuild(preferences.getString(KEY_CRASH_BUILD, "unknown"))}"
            )
        }
        if (preferences.contains(KEY_INTERRUPTED_AT)) {
            add(
                "CastingRecovery/PersistentInterruptedRun" +
                    " capturedAt=${safeTimestamp(preferences.getString(KEY_INTERRUPTED_AT, "unknown"))}" +
                    " stage=${safeToken(preferences.getString(KEY_INTERRUPTED_STAGE, "unknown"))}" +
                    " trail=${safeTrail(preferences.getString(KEY_INTERRUPTED_TRAIL, ""))}" +
                    " sourceBuild=${safeBuild(preferences.getString(KEY_INTERRUPTED_BUILD, "unknown"))}"
            )
        }
        if (preferences.getBoolean(KEY_ARMED, false)) {
            add(
                "CastingRecovery/ActiveRun" +
                    " stage=${safeToken(preferences.getString(KEY_STAGE, "unknown"))}" +
                    " trail=${safeTrail(preferences.getString(KEY_TRAIL, ""))}" +
                    " sourceBuild=${safeBuild(preferences.getString(KEY_ACTIVE_BUILD, "unknown"))}"
            )
        }
    }.joinToString("\n")

    // Ignored unless a run is armed. The armed flag is left set, so the next launch also marks the
    // run as interrupted.
    internal fun captureUncaught(thread: Thread, error: Throwable) {
        if (!preferences.getBoolean(KEY_ARMED, false)) {
            return
        }
        // Prefer the first frame from app, cast or UI code; fall back to the top frame.
        val frame = error.stackTrace.firstOrNull {
            // For example, a frame whose class name starts with androidx.compose is chosen over
            // framework frames above it. A trace with no frames stores "unknown".
            it.className.startsWith("media.obscured") ||
                it.className.startsWith("com.google.android.gms.cast") ||
                it.className.startsWith("androidx.mediarouter") ||
                it.className.startsWith("androidx.compose")
        } ?: error.stackTrace.firstOrNull()
        preferences.edit()
            .putString(KEY_CRASH_AT, now())
            .putString(KEY_CRASH_STAGE, safeToken(preferences.getString(KEY_STAGE, "unknown")))
            .putString(KEY_CRASH_TRAIL, safeTrail(preferences.getString(KEY_TRAIL, "")))
            .putString(KEY_CRASH_ERROR, safeToken(error.javaClass.simpleName))
            .putString(
                KEY_CRASH_THREAD,
                if (thread.name == "main") "main" else "background"
            )
            .putString(KEY_CRASH_FRAME, safeFrame(frame?.safeDescription()))
            .putString(
                KEY_CRASH_BUILD,
                safeBuild(preferences.getString(KEY_ACTIVE_BUILD, "unknown"))
            )
            .commit()
    }

    // Produces "<millis>:<token>"; a colon joins the parts and commas separate entries, both kept
    // by safeTrail.
    private fun trailEntry(breadcrumb: CastingBreadcrumb): String =
        "${System.currentTimeMillis()}:${breadcrumb.token}"

    // Disallowed characters become underscores, so "Illegal State!" turns into "Illegal_State_".
    // Only null or empty input falls back to "unknown".
    private fun safeToken(value: String?): String =
        value.orEmpty().replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80).ifBlank {
            "unknown"
        }

    // Unlike the other sanitizers, this one deletes disallowed characters, so a value made only of
    // them becomes "unknown".
    private fun safeTimestamp(value: String?): String =
        value.orEmpty().replace(Regex("[^0-9TZ:+.-]"), "").take(40).ifBlank {
            "unknown"
        }

    private fun safeBuild(value: String?): String =
        value.orEmpty().replace(Regex("[^A-Za-z0-9@.+_-]"), "_").take(96).ifBlank {
            "unknown"
        }

    // Has no "unknown" fallback, so an absent trail is reported as an empty value.
    private fun safeTrail(value: String?): String =
        value.orEmpty()
            .replace(Regex("[^A-Za-z0-9_:,.-]"), "_")
            .take(1024)

    private fun safeFrame(value: String?): String =
        value.orEmpty().replace(Regex("[^A-Za-z0-9_.$():-]"), "_").take(180).ifBlank {
            "unknown"
        }

    // Negative line numbers are reported as 0.
    private fun StackTraceElement.safeDescription(): String =
        "$className.$methodName(${fileName ?: "unknown"}:${lineNumber.coerceAtLeast(0)})"

    private companion object {
        const val PREFERENCES = "casting_failure_evidence_v1"
        const val KEY_ARMED = "armed"
        const val KEY_ACTIVE_BUILD = "active_build"
        const val KEY_STAGE = "stage"
        const val KEY_TRAIL = "trail"
        const val KEY_INTERRUPTED_AT = "interrupted_at"
        const val KEY_INTERRUPTED_STAGE = "interrupted_stage"
        const val KEY_INTERRUPTED_TRAIL = "interrupted_trail"
        const val KEY_INTERRUPTED_BUILD = "interrupted_build"
        const val KEY_CRASH_AT = "crash_at"
        const val KEY_CRASH_STAGE = "crash_stage"
        const val KEY_CRASH_TRAIL = "crash_trail"
        const val KEY_CRASH_ERROR = "crash_error"
        const val KEY_CRASH_THREAD = "crash_thread"
        const val KEY_CRASH_FRAME = "crash_frame"
        const val KEY_CRASH_BUILD = "crash_build"
        const val MAX_TRAIL_ENTRIES = 16
    }
}
