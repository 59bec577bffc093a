/*
 * Renders a full-width dialog that works as a TV remote for an active cast session, turning taps
 * and slider drags into calls on the callbacks passed in. CastRemotePanel decides once whether
 * volume and mute can be used, picks a two-column or stacked layout from the available width, and
 * hands the session to RemoteProgress, RemoteCluster, RemoteSecondary and RemoteActions. Beyond
 * the slider's drag draft, the panel keeps no playback state of its own. Every label and enabled
 * flag is read from the ActiveCast it is given, so the caller must recompose with fresh values for
 * the panel to follow the TV. remoteTime formats milliseconds as minutes and seconds for the
 * progress row.
 */
package media.obscured.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import media.obscured.android.data.CastProtocol

/**
 * The callbacks receive fixed steps from the controls below: onVolume gets plus or minus 0.05,
 * onSeekBy gets plus or minus 10000 ms, and onAdjacent gets -1 or 1. onSeekTo gets an absolute
 * position clamped to the duration. The stage text is always shown as given, while error appears
 * only when it is not blank.
 */
@Composable
fun CastRemotePanel(active: ActiveCast, error: String, stage: String, onClose: () -> Unit, onToggle: () -> Unit, onSeekTo: (Long) -> Unit, onSeekBy: (Long) -> Unit, onVolume: (Float) -> Unit, onMute: () -> Unit, onAdjacent: (Int) -> Unit, onStop: () -> Unit) {
    // Google Cast always allows volume/mute; other renderers need a rendering control endpoint
    val controllable = active.target.protocol == CastProtocol.GOOGLE_CAST || active.target.renderer?.renderingControlUrl != null
    // With usePlatformDefaultWidth off, the dialog can span the window, so BoxWithConstraints
    // below measures the real width rather than the platform's narrow dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxWidth().padding(16.dp)) {
            // maxWidth is measured inside the 16dp padding on each side, so a 660dp window leaves
            // 628dp and gets the stacked layout, while a 680dp window leaves 648dp and gets the
            // wide one.
            val wide = maxWidth >= 640.dp
            // Capping the surface at 960dp and centring it keeps the controls from stretching
            // across large tablets.
            Surface(Modifier.widthIn(max = 960.dp).align(Alignment.Center), shape = RoundedCornerShape(32.dp), tonalElevation = 6.dp) {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(if (wide) 28.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(active.target.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        TextButton(onClose) { Text("Hide") }
                    }
                    // The wide layout pins the circular cluster at 280dp on the left, and the
                    // progress row, secondary buttons and stop share the rest. The narrow layout
                    // puts progress first and centres a cluster capped at 340dp.
                    if (wide) Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                        RemoteCluster(active, controllable, onToggle, onSeekBy, onVolume, Modifier.width(280.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            RemoteProgress(active, onSeekTo); RemoteSecondary(active, controllable, onMute, onAdjacent); RemoteActions(onStop)
                        }
                    } else {
                        RemoteProgress(active, onSeekTo)
                        RemoteCluster(active, controllable, onToggle, onSeekBy, onVolume, Modifier.widthIn(max = 340.dp).fillMaxWidth().align(Alignment.CenterHorizontally))
                        RemoteSecondary(active, controllable, onMute, onAdjacent); RemoteActions(onStop)
                    }
                    Text(stage, style = MaterialTheme.typography.bodySmall)
                    Text("CC unavailable on this connection · Unencrypted local-network stream", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * While the user drags, the slider follows a local draft, so position updates from the TV don't
 * yank the thumb. A seek is sent only once, when the drag ends.
 */
@Composable
private fun RemoteProgress(cast: ActiveCast, onSeekTo: (Long) -> Unit) {
    // Both states are keyed on the session id, so switching to another session discards any drag
    // in progress and restarts the draft from that session's position.
    var dragging by remember(cast.basicSession?.id) { mutableStateOf(false) }; var draft by remember(cast.basicSession?.id) { mutableFloatStateOf(cast.positionMs.toFloat()) }
    // The effect re-runs on every position change and whenever dragging flips. It copies the
    // reported position into draft only when no drag is active, which also resyncs the thumb right
    // after release.
    LaunchedEffect(cast.positionMs, dragging) { if (!dragging) draft = cast.positionMs.toFloat() }
    val shown = if (dragging) draft.toLong() else cast.positionMs
    Text(cast.media.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(remoteTime(shown), style = MaterialTheme.typography.labelMedium)
        // The duration is clamped to at least 1, so the range is never the empty 0f..0f: a
        // duration of 0 gives 0f..1f with the slider disabled. The value is clamped into that
        // range, and on release the seek target is clamped to 0..durationMs.
        Slider(draft.coerceIn(0f, cast.durationMs.coerceAtLeast(1).toFloat()), { dragging = true; draft = it },
            onValueChangeFinished = { dragging = false; onSeekTo(draft.toLong().coerceIn(0, cast.durationMs.coerceAtLeast(0))) }, valueRange = 0f..cast.durationMs.coerceAtLeast(1).toFloat(),
            enabled = cast.seekable && cast.durationMs > 0, modifier = Modifier.weight(1f).semantics { contentDescription = "TV playback position" })
        // A dash stands in for the total when the duration is zero or negative, matching the
        // disabled slider.
        Text(if (cast.durationMs > 0) remoteTime(cast.durationMs) else "—", style = MaterialTheme.typography.labelMedium)
    }
    // This explanation appears whenever the session is not seekable, whatever the duration.
    if (!cast.seekable) Text("Fast forward and rewind aren't available for this video. It is being converted for your TV as it plays, so there is nothing to skip ahead to yet.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.semantics { contentDescription = "Fast forward and rewind are unavailable because this video is being converted for the TV as it plays" })
}

/**
 * Lays out a circular pad with volume at top and bottom, gated by the controllable flag passed as
 * enabled. The ten-second skips use the same seekable-and-duration check as the slider. Play/pause
 * is never disabled.
 */
@Composable
private fun RemoteCluster(cast: ActiveCast, enabled: Boolean, onToggle: () -> Unit, onSeekBy: (Long) -> Unit, onVolume: (Float) -> Unit, modifier: Modifier) {
    Box(modifier.aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape).padding(8.dp)) {
        TextButton({ onVolume(.05f) }, Modifier.align(Alignment.TopCenter).heightIn(min = 56.dp), enabled) { Icon(Icons.Filled.VolumeUp, "Volume up") }
        TextButton({ onVolume(-.05f) }, Modifier.align(Alignment.BottomCenter).heightIn(min = 56.dp), enabled) { Icon(Icons.Filled.VolumeDown, "Volume down") }
        TextButton({ onSeekBy(-10_000) }, Modifier.align(Alignment.CenterStart).semantics { contentDescription = "Back 10 seconds" }, cast.seekable && cast.durationMs > 0) { Icon(Icons.Filled.Replay10, "Back 10 seconds") }
        TextButton({ onSeekBy(10_000) }, Modifier.align(Alignment.CenterEnd).semantics { contentDescription = "Forward 10 seconds" }, cast.seekable && cast.durationMs > 0) { Icon(Icons.Filled.Forward10, "Forward 10 seconds") }
        // Both the glyph and the spoken description flip with cast.playing, so they stay in step
        // for screen readers.
        Button(onToggle, Modifier.align(Alignment.Center).size(100.dp).semantics { contentDescription = if (cast.playing) "Pause TV" else "Play TV" }, shape = CircleShape, contentPadding = PaddingValues(0.dp)) { Text(if (cast.playing) "Ⅱ" else "▶", style = MaterialTheme.typography.headlineLarge) }
    }
}
/**
 * Four equal-weight buttons share the row. Previous and next take their enabled state from the
 * session's flags, and mute uses the same controllable flag as the volume buttons.
 */
@Composable private fun RemoteSecondary(cast: ActiveCast, enabled: Boolean, onMute: () -> Unit, onAdjacent: (Int) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    FilledTonalButton({ onAdjacent(-1) }, Modifier.weight(1f).heightIn(min = 56.dp).semantics { contentDescription = "Previous item" }, enabled = cast.previousAvailable, contentPadding = PaddingValues(4.dp)) { Icon(Icons.Filled.SkipPrevious, null); Text("Prev", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
    FilledTonalButton(onMute, Modifier.weight(1f).heightIn(min = 56.dp), enabled = enabled, contentPadding = PaddingValues(4.dp)) { Text(if (cast.muted) "Unmute" else "Mute", maxLines = 1, overflow = TextOverflow.Ellipsis) }
    FilledTonalButton({}, Modifier.weight(1f).heightIn(min = 56.dp).semantics { contentDescription = "Captions unavailable" }, enabled = false, contentPadding = PaddingValues(4.dp)) { Icon(Icons.Filled.Subtitles, null); Text("Captions", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
    FilledTonalButton({ onAdjacent(1) }, Modifier.weight(1f).heightIn(min = 56.dp).semantics { contentDescription = "Next item" }, enabled = cast.nextAvailable, contentPadding = PaddingValues(4.dp)) { Icon(Icons.Filled.SkipNext, null); Text("Next", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
}
/**
 * The stop button is always enabled and uses the error container colours to set it apart from the
 * ordinary controls.
 */
@Composable private fun RemoteActions(onStop: () -> Unit) = FilledTonalButton(onStop, Modifier.fillMaxWidth().heightIn(min = 56.dp), colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer), contentPadding = PaddingValues(4.dp)) { Icon(Icons.Filled.Stop, null); Text("Stop playback", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
/**
 * Negative input is clamped to zero, and minutes are not wrapped into hours, so 3,725,000 ms gives
 * 3725 seconds and is shown as "62:05".
 */
private fun remoteTime(ms: Long): String = "%d:%02d".format(ms.coerceAtLeast(0) / 60000, ms.coerceAtLeast(0) / 1000 % 60)
