/*
 * Draws the Quick Resume lock and its settings section. The lock keeps a ticking clock so its
 * button stays disabled and counts down until quickResumeRetryAtMs. The settings section turns the
 * feature on with a new PIN or off. The PIN drafts are local, and they are cleared as soon as they
 * are submitted.
 */
package media.obscured.android.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The Quick Resume lock, shown instead of the library or the player while the app is locked: the
 * PIN unlocks, and signing in again is always possible.
 */
@Composable
internal fun QuickResumeLock(state: AppUiState, viewModel: AppViewModel) {
    var pin by remember { mutableStateOf("") }
    var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The effect restarts whenever the retry time changes. It updates now every 250 ms until that
    // time and then once more, so the wait reaches 0.
    LaunchedEffect(state.quickResumeRetryAtMs) {
        while (SystemClock.elapsedRealtime() < state.quickResumeRetryAtMs) {
            now = SystemClock.elapsedRealtime()
            delay(250)
        }
        now = SystemClock.elapsedRealtime()
    }
    // A past retry time gives 0, which re-enables the button.
    val waitMs = (state.quickResumeRetryAtMs - now).coerceAtLeast(0)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Quick Resume", style = MaterialTheme.typography.headlineSmall)
        Text("Obscured Media is locked. Enter your four-digit PIN to return.", color = muted)
        SecurePasswordField(
            value = pin,
            onValueChange = { pin = it },
            enabled = !state.quickResumeBusy,
            modifier = Modifier.fillMaxWidth(),
            label = "Quick Resume PIN",
            onDone = { viewModel.unlockQuickResume(pin); pin = "" },
        )
        if (state.quickResumeFailureCount > 0) Text("Incorrect PIN attempts: ${state.quickResumeFailureCount}", color = muted)
        // The PIN is cleared right after submission, whatever the outcome.
        Button(onClick = { viewModel.unlockQuickResume(pin); pin = "" }, enabled = !state.quickResumeBusy && waitMs == 0L && pin.isNotEmpty()) {
            Text(
                when {
                    state.quickResumeBusy -> "Checking…"
                    // Rounds up to whole seconds: 2,300 ms left shows "Wait 3 s", and 1 ms shows
                    // "Wait 1 s".
                    waitMs > 0 -> "Wait ${(waitMs + 999) / 1000} s"
                    state.quickResumeRetrying -> "Retry unlock"
                    else -> "Unlock"
                },
            )
        }
        TextButton(onClick = viewModel::quickResumeSignIn, enabled = !state.quickResumeBusy) { Text("Sign in with password instead") }
    }
}

/** Settings' Quick Resume section: a PIN turns it on, "Disable Quick Resume" turns it off. */
@Composable
internal fun QuickResumeSection(state: AppUiState, viewModel: AppViewModel) {
    var pin by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenLabels.quickResumeTitle()
        if (state.quickResumeEnabled) {
            Text("After the app leaves the screen, your PIN unlocks it for a while instead of the password.", color = muted)
            OutlinedButton(onClick = viewModel::disableQuickResume, enabled = !state.quickResumeBusy, content = ScreenLabels.disableQuickResumeLabel)
        } else {
            SecurePasswordField(
                value = pin,
                onValueChange = { pin = it },
                enabled = !state.quickResumeBusy,
                modifier = Modifier.fillMaxWidth(),
                label = "New four-digit PIN",
            )
            // The button is enabled only for exactly four characters and while nothing is in
            // progress.
            Button(onClick = { viewModel.enableQuickResume(pin); pin = "" }, enabled = !state.quickResumeBusy && pin.length == 4) {
                Text(if (state.quickResumeBusy) "Turning on…" else "Turn on Quick Resume")
            }
        }
    }
}
