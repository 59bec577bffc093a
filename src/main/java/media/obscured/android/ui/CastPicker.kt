/*
 * Draws the cast layer over the app's screens: a button that opens the remote panel, the receiver
 * picker, a consent dialog before an unencrypted local stream, a dialog asking whether to resume
 * on the TV, and the remote panel for the active cast. Each piece is shown only according to
 * fields of AppUiState, and each button forwards to an AppViewModel method, so the view model
 * decides when a dialog opens or closes. The picker sorts castTargets into sections through
 * ReceiverPickerOrder and draws one ReceiverRow per target. Each row's button either selects or
 * disconnects that target.
 */
package media.obscured.android.ui

import android.view.ContextThemeWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.google.android.gms.cast.framework.CastButtonFactory
import media.obscured.android.MainActivity
import media.obscured.android.R
import media.obscured.android.data.CastScanState

/** The cast control, the receiver picker, the consent and resume dialogs and the remote panel. */
@Composable
internal fun CastOverlays(state: AppUiState, viewModel: AppViewModel, activity: MainActivity) {
    // Only these three screens get the control; on any other screen it is not composed at all.
    if (state.screen in setOf(AppScreen.LIBRARY, AppScreen.PLAYER, AppScreen.IMAGE)) {
        TextButton(onClick = viewModel::showNowCasting, content = ScreenLabels.castControlsLabel)
    }
    // Leaving composition drops the picker's remembered order and typed address, and its launch
    // effect runs again on the next opening.
    if (state.castPickerVisible) CastPicker(state, viewModel, activity)
    if (state.consentTarget != null) {
        // Back, an outside tap and the Cancel button each use their own remembered
        // BasicCastConsentCancelFunction, so every way out goes to the same cancel path.
        AlertDialog(
            onDismissRequest = remember { BasicCastConsentCancelFunction(viewModel) },
            title = ScreenLabels.beforeCastingTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("This TV plays the video over an unencrypted local-network stream. Anyone on this network could watch it while it plays. The stream address expires when casting stops.")
                    if (state.castCompatibilityWarning.isNotBlank()) Text(state.castCompatibilityWarning, color = muted)
                }
            },
            confirmButton = {
                Button(onClick = viewModel::acceptBasicConsent, enabled = !state.castConsentSaving) {
                    // While the consent is saving, the button is disabled and relabelled, so a
                    // second tap cannot call acceptBasicConsent again.
                    Text(if (state.castConsentSaving) "Saving…" else "Allow and cast")
                }
            },
            dismissButton = { TextButton(onClick = remember { BasicCastConsentCancelFunction(viewModel) }, content = ScreenLabels.castConsentCancelLabel) },
        )
    }
    // The position is printed as whole minutes and then two-digit seconds, with no hour part:
    // 125,000 ms gives 2:05, and 3,723,000 ms gives 62:03.
    state.castResumeMedia?.let { media ->
        AlertDialog(
            onDismissRequest = remember { CastResumeCancelFunction(viewModel) },
            title = ScreenLabels.resumeOnTvTitle,
            text = { Text("${media.title.ifBlank { media.name }} was stopped at ${media.resumePositionMs / 60000}:%02d.".format(media.resumePositionMs / 1000 % 60)) },
            confirmButton = {
                Row {
                    // The Boolean is false to resume at the saved position and true, on the next
                    // line, to start from the beginning.
                    TextButton(onClick = { viewModel.confirmCastResume(false) }, content = ScreenLabels.castResumeLabel)
                    TextButton(onClick = { viewModel.confirmCastResume(true) }, content = ScreenLabels.startFromBeginningLabel)
                }
            },
            dismissButton = { TextButton(onClick = remember { CastResumeCancelFunction(viewModel) }, content = ScreenLabels.castResumeCancelLabel) },
        )
    }
    // Copying activeCast into a local lets the null check below smart-cast it; a property of
    // another class would not smart-cast.
    val active = state.activeCast
    if (state.nowCastingVisible && active != null) {
        CastRemotePanel(
            active, state.error, state.castStage,
            onClose = viewModel::hideNowCasting, onToggle = viewModel::toggleCastPlayback, onSeekTo = viewModel::seekCast,
            onSeekBy = viewModel::seekCastBy, onVolume = viewModel::adjustCastVolume, onMute = viewModel::toggleCastMute,
            onAdjacent = viewModel::castAdjacent, onStop = viewModel::stopCasting,
        )
    }
}

/**
 * The receiver picker has status and permission or retry prompts, then receivers grouped as ready
 * or other, then the Google Cast route, a manual address check, and search or close.
 */
@Composable
private fun CastPicker(state: AppUiState, viewModel: AppViewModel, activity: MainActivity) {
    // One ReceiverPickerOrder is kept per opening of the picker; every recomposition asks it to
    // split the current castTargets.
    val order = remember { ReceiverPickerOrder() }
    // rememberSaveable keeps a half-typed address through configuration changes such as rotation.
    var address by rememberSaveable { mutableStateOf("") }
    // This is true when the picker was opened for a particular item; each row uses it to choose
    // its label, its enabled state and whether it disconnects.
    val hasMedia = state.castPickerMedia != null
    // The same close function serves the dialog's dismiss request and the Close button.
    val close = remember { CastPickerCloseFunction(viewModel) }
    // Opening the picker searches, after the local-network permission where Android asks for one.
    LaunchedEffect(Unit) { activity.requestLanPermission() }
    Dialog(onDismissRequest = close) {
        Surface(shape = RoundedCornerShape(24.dp), tonalElevation = 6.dp) {
            // Scrolling keeps the address field and the buttons below a long receiver list
            // reachable.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(state.castPickerMedia?.let { "Cast ${it.title.ifBlank { it.name }}" } ?: "Cast to a TV", style = MaterialTheme.typography.titleMedium)
                Text(state.castingDiscovery.stageText, color = muted, style = MaterialTheme.typography.bodySmall)
                if (state.castingDiscovery.state == CastScanState.PERMISSION_REQUIRED) {
                    OutlinedButton(onClick = remember { CastPickerLanPermissionFunction(activity) }, content = ScreenLabels.grantPermissionRetryLabel)
                }
                if (state.castDiscoveryFailureMessage.isNotBlank()) {
                    Text(state.castDiscoveryFailureMessage, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = remember { CastReceiverRowSearchFunction(viewModel) }, content = ScreenLabels.retryDiscoveryLabel)
                }
                val sections = order.sections(state.castTargets)
                // A section with no rows gets no heading, so an empty group leaves nothing on
                // screen.
                listOf("Ready to cast" to sections.selectable, "Other devices" to sections.other).forEach { (title, rows) ->
                    if (rows.isNotEmpty()) Text(title, style = MaterialTheme.typography.labelLarge)
                    // key(row.stableIndex) keeps each row's composition with that row when
                    // sections reorder. busy is true while the app is busy or any connection is in
                    // progress.
                    rows.forEach { row -> key(row.stableIndex) { ReceiverRow(row.target, hasMedia, state.busy || state.castConnectingId != null, viewModel) } }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoogleCastRouteButton(viewModel)
                    // The press is first reported to the view model, and then the activity's
                    // selector opens; the label shows castUiStatus.
                    TextButton(onClick = { viewModel.onGoogleCastPickerPressed(); activity.showCastSelector() }) { Text("Google Cast · ${state.castUiStatus}") }
                }
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    label = ScreenLabels.tvDescriptionAddressLabel,
                    placeholder = ScreenLabels.tvDescriptionAddressPlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The address is passed exactly as typed; the button is disabled only while the
                // address is blank.
                OutlinedButton(onClick = { viewModel.probeManualTv(address) }, enabled = address.isNotBlank(), content = ScreenLabels.checkAddressLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = remember { CastPickerSearchFunction(viewModel) }, content = ScreenLabels.searchAgainLabel)
                    TextButton(onClick = close, content = ScreenLabels.closeLabel)
                }
            }
        }
    }
}

@Composable
private fun ReceiverRow(target: CastTarget, hasMedia: Boolean, busy: Boolean, viewModel: AppViewModel) =
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the text all the width the button leaves, so long names do not push the
        // button off the row.
        Column(Modifier.weight(1f)) {
            Text(target.name)
            Text(target.security, color = muted, style = MaterialTheme.typography.bodySmall)
            Text(target.statusText.ifBlank { target.reason }, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // A connected Smart TV or Google Cast receiver with no video chosen offers "Disconnect".
        val disconnect = receiverAction(target, hasMedia) == ReceiverAction.CONNECT && target.connection == ReceiverConnection.CONNECTED && !hasMedia
        // The button disconnects only in the case computed above and selects the target otherwise.
        // Its enabled state and label come from helpers given the same target and media flag.
        Button(
            onClick = { if (disconnect) viewModel.disconnectCastTarget(target) else viewModel.selectCastTarget(target) },
            enabled = receiverButtonEnabled(target, hasMedia, busy),
        ) { Text(receiverButtonLabel(target, hasMedia)) }
    }

/** The Cast SDK's own route button; where the SDK is missing, the failure is reported and the button does nothing. */
@Composable
private fun GoogleCastRouteButton(viewModel: AppViewModel) = AndroidView(
    modifier = Modifier.size(48.dp),
    factory = { context ->
        ObservableMediaRouteButton(ContextThemeWrapper(context, R.style.Theme_ObscuredMedia_Cast), GoogleCastPickerPressedFunction(viewModel)).also { button ->
            val failed = GoogleCastUiExceptionFunction(viewModel)
            // factory runs once per view, so this hook is installed once; click failures after
            // setup are reported under "RouteButton".
            button.onClickFailure = { failed("RouteButton", it) }
            GoogleCastUiSetupStartedFunction(viewModel)()
            try {
                CastButtonFactory.setUpMediaRouteButton(context.applicationContext, button)
                GoogleCastUiSetupSucceededFunction(viewModel)("CastButtonFactory", "route_button")
            } catch (error: Exception) {
                // A setup failure is reported twice: first with the exception itself, then as a
                // setup failure carrying only the exception's simple class name.
                failed("RouteButton", error)
                GoogleCastUiSetupFailedFunction(viewModel)(error.javaClass.simpleName)
            }
        }
    },
)
