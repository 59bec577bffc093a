/*
 * Holds fixed Compose content for buttons, menu entries, text field labels and placeholders,
 * dialog titles and body text, and one lazy grid loading row, each stored as a lambda in a field
 * of a single object. Screens pass these fields directly into Compose slot parameters instead of
 * writing lambdas inline. The lambda's receiver type decides which slots a field fits: RowScope
 * for row-content slots, no receiver for plain content slots, and LazyGridItemScope for lazy grid
 * items. Every field either passes a fixed literal string, to Text or to SingleLineLabel, or
 * builds a progress indicator.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the screens, each kept as a single shared instance.
 */
internal object ScreenLabels {
    /**
     * Each val is built once, when this object is first initialised. Because none of these lambdas
     * captures any state, that one instance can be handed to every caller on every recomposition.
     * `RowScope`-receiver entries only fit content slots typed `RowScope.() -> Unit`.
     */
    internal val castControlsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cast controls")
    }

    /**
     * Unlike castControlsLabel, this field draws through SingleLineLabel instead of calling Text
     * directly. The same split between SingleLineLabel and plain Text runs through the whole
     * object, so check which one a field uses before reusing it somewhere else.
     */
    internal val diagnosticsLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Diagnostics")
    }

    internal val forgetServerIdentityLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Forget saved server identity")
    }

    /**
     * With no receiver, this type fits content slots declared as a plain composable function, such
     * as a text field's label. It cannot be passed where a RowScope lambda is expected, because
     * RowScope.() -> Unit takes one more argument.
     */
    internal val serverAddressLabel: @Composable () -> Unit = {
        Text(text = "Server address")
    }

    /**
     * This is display text only. Nothing here parses or checks what the user types against this
     * example.
     */
    internal val serverAddressPlaceholder: @Composable () -> Unit = {
        Text(text = "192.168.1.20:43721")
    }

    internal val checkServerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Check server")
    }

    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Connect")
    }

    internal val chooseDifferentServerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Choose a different server")
    }

    /**
     * The text is the same as nowCastingMenuItem and playerNowCastingLabel, but each is a separate
     * field with its own instance. Editing one of them changes only the screens that use that
     * field.
     */
    internal val libraryNowCastingLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Settings")
    }

    internal val moreLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "More")
    }

    /**
     * Menu item entries take no receiver, so they match slots typed () -> Unit, such as a dropdown
     * menu item's text, and not button row slots.
     */
    internal val nowCastingMenuItem: @Composable () -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val settingsMenuItem: @Composable () -> Unit = {
        SingleLineLabel(text = "Settings")
    }

    internal val diagnosticsMenuItem: @Composable () -> Unit = {
        SingleLineLabel(text = "Diagnostics")
    }

    internal val signOutMenuItem: @Composable () -> Unit = {
        SingleLineLabel(text = "Sign out")
    }

    internal val switchServerMenuItem: @Composable () -> Unit = {
        SingleLineLabel(text = "Switch server")
    }

    internal val librarySearchPlaceholder: @Composable () -> Unit = {
        Text(text = "Search titles, tags, playlists")
    }

    internal val allMediaLabel: @Composable () -> Unit = {
        SingleLineLabel(text = "All media")
    }

    internal val foldersLabel: @Composable () -> Unit = {
        SingleLineLabel(text = "Folders")
    }

    internal val folderBackLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val allLibraryLabel: @Composable () -> Unit = {
        SingleLineLabel(text = "All Library")
    }

    internal val playFirstLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Play first")
    }

    internal val retryPrivateLibraryLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Retry Private Library")
    }

    /**
     * The LazyGridItemScope receiver means this field is given as an item's content inside a lazy
     * grid. fillMaxWidth makes the Box span the width the cell allows, and then padding of 24.dp
     * is applied on every side inside that width. The box is therefore 48dp taller than the
     * indicator, and Alignment.Center keeps the spinner centred both ways.
     */
    internal val loadingMoreItem: @Composable LazyGridItemScope.() -> Unit = {
        Box(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // No progress value is passed, so the Material 3 indicator is the indeterminate kind
            // that keeps animating instead of showing a fraction.
            CircularProgressIndicator()
        }
    }

    /**
     * The text is a single character written as a Unicode escape, so this button shows one glyph
     * instead of a word.
     */
    internal val tileMenuLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u22ee")
    }

    internal val rebuildThumbnailMenuItem: @Composable () -> Unit = {
        Text(text = "Rebuild thumbnail")
    }

    internal val resumeLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Resume")
    }

    internal val startOverLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Start over")
    }

    /**
     * The text is the same as resumeLabel, but this field calls Text directly rather than
     * SingleLineLabel, so the two resume buttons can render differently.
     */
    internal val castResumeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Resume")
    }

    internal val startFromBeginningLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Start from beginning")
    }

    internal val castResumeCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val resumeOnTvTitle: @Composable () -> Unit = {
        Text(text = "Resume on TV?")
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    internal val mobileSettingsTitle: @Composable () -> Unit = {
        Text(text = "Mobile settings")
    }

    internal val clearThumbnailCacheLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear thumbnail cache")
    }

    internal val disableQuickResumeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Disable Quick Resume")
    }

    internal val quickResumeTitle: @Composable () -> Unit = {
        Text(text = "Quick Resume")
    }

    internal val playerBackLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val playerNowCastingLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val fullScreenLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Full screen")
    }

    /**
     * The composable and text are identical to playerBackLabel, yet this is a distinct lambda
     * instance. Any code that compares slot arguments by identity treats the two as different
     * values.
     */
    internal val unusedBackLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back")
    }

    internal val unusedNowCastingLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Now casting")
    }

    internal val unusedFullScreenLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Full screen")
    }

    internal val retryPlaybackLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Retry")
    }

    internal val backToLibraryLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back to Library")
    }

    internal val unusedBackToLibraryLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Back to Library")
    }

    internal val setALabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set A")
    }

    internal val setBLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set B")
    }

    /**
     * The text is the same as skipSceneClearLabel. Each is still its own field, so either one can
     * change without affecting the other.
     */
    internal val quickSkipClearLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Clear")
    }

    internal val newMarkerNameLabel: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    internal val addMarkerHereLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Add marker here")
    }

    /**
     * The text is identical to sessionNameLabel and both have no receiver. They differ only in
     * field name and instance.
     */
    internal val newSessionNameLabel: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val saveCurrentStateLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Save current state")
    }

    internal val sessionNameLabel: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val renameSessionLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Rename")
    }

    internal val deleteSessionLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    internal val newSkipSceneNameLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val setStartHereLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set start here")
    }

    internal val setEndHereLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Set end here")
    }

    internal val skipSceneClearLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Clear")
    }

    internal val skipSceneNameLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val startHereLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Start here")
    }

    internal val endHereLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "End here")
    }

    internal val saveNameLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Save name")
    }

    internal val deleteSkipSceneLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    internal val unusedMarkerNameLabel: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    /**
     * Unlike the similar fields above it, this one and the fields that follow call Text directly,
     * not SingleLineLabel. Swapping one of them for its SingleLineLabel counterpart may change how
     * long text wraps or truncates.
     */
    internal val unusedAddHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add here")
    }

    internal val unusedSessionNameLabel: @Composable () -> Unit = {
        Text(text = "Session name")
    }

    internal val unusedSaveStateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save state")
    }

    internal val unusedRenameSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val unusedDeleteSessionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val unusedSkipSceneNameLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val unusedSetStartHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Set start here")
    }

    internal val unusedSetEndHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Set end here")
    }

    internal val unusedStartHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Start here")
    }

    internal val unusedEndHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "End here")
    }

    internal val unusedSaveNameLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save name")
    }

    internal val unusedDeleteSkipSceneLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val unusedRenameMarkerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val unusedDeleteMarkerLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete")
    }

    internal val markerNameLabel: @Composable () -> Unit = {
        Text(text = "Marker name")
    }

    internal val renameMarkerLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Rename")
    }

    internal val deleteMarkerLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Delete")
    }

    internal val exitFullScreenLabel: @Composable RowScope.() -> Unit = {
        SingleLineLabel(text = "Exit full screen")
    }

    internal val searchAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Search again")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val grantPermissionRetryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Grant permission / retry")
    }

    internal val tvDescriptionAddressLabel: @Composable () -> Unit = {
        Text(text = "TV description address (advanced)")
    }

    /**
     * The example has a scheme, host, port and path, which is a fuller form than
     * serverAddressPlaceholder. Nothing in this object checks input against either example.
     */
    internal val tvDescriptionAddressPlaceholder: @Composable () -> Unit = {
        Text(text = "http://192.168.1.20:8000/device.xml")
    }

    internal val checkAddressLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Check address")
    }

    internal val retryDiscoveryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val signOutAndSwitchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out and switch")
    }

    internal val stayConnectedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Stay connected")
    }

    internal val switchServerTitle: @Composable () -> Unit = {
        Text(text = "Switch Obscured Media server?")
    }

    /**
     * This is the only entry in the object that passes a color. muted is read each time the lambda
     * runs, not when the field is created. No maxLines is given, so Text wraps the long sentence
     * over as many lines as it needs.
     */
    internal val switchServerText: @Composable () -> Unit = {
        Text(
            text = "This ends the current sign-in and opens the server chooser. Your saved server identity remains trusted, but you will need to sign in after choosing a server.",
            color = muted
        )
    }

    internal val castConsentCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val beforeCastingTitle: @Composable () -> Unit = {
        Text(text = "Before casting to this TV")
    }

    /**
     * This "Back" uses plain Text, while folderBackLabel and playerBackLabel go through
     * SingleLineLabel, so the same word can lay out differently on the diagnostics screen.
     */
    internal val diagnosticsBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    internal val clearLogsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Clear logs")
    }

    /**
     * The label is long and goes to plain Text without a line limit, so in a narrow button it
     * wraps onto extra lines instead of being held to one.
     */
    internal val revokeStreamingPermissionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Revoke unencrypted TV streaming permission")
    }
}
