package media.obscured.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Back" outlined button label. */
private val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }

/** "Reset zoom" outlined button label. */
private val resetZoomLabel: @Composable RowScope.() -> Unit = { Text("Reset zoom") }

/** "Previous" outlined button label. */
private val previousLabel: @Composable RowScope.() -> Unit = { Text("Previous") }

/** "Next" button label. */
private val nextLabel: @Composable RowScope.() -> Unit = { Text("Next") }

/** "Stop" outlined button label. */
private val stopLabel: @Composable RowScope.() -> Unit = { Text("Stop") }

/** The image on screen, pinch to zoom; its bytes are dropped when it closes. */
@Composable
internal fun SecureImageViewer(state: AppUiState, viewModel: AppViewModel) {
    var scale by remember(state.activeImageMedia?.id) { mutableFloatStateOf(1f) }
    var offset by remember(state.activeImageMedia?.id) { mutableStateOf(Offset.Zero) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = viewModel::closeImage, content = backLabel)
        OutlinedButton(onClick = { scale = 1f; offset = Offset.Zero }, enabled = scale != 1f, content = resetZoomLabel)
        OutlinedButton(onClick = { viewModel.showAdjacentImage(-1) }, enabled = viewModel.hasAdjacentImage(-1), content = previousLabel)
        Button(onClick = { viewModel.showAdjacentImage(1) }, enabled = viewModel.hasAdjacentImage(1), content = nextLabel)
    }
    val media = state.activeImageMedia
    if (media != null) Text(media.title.ifBlank { media.name }, maxLines = 1)
    val image = state.activeImage
    Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
        if (image == null) {
            if (state.error.isBlank()) CircularProgressIndicator()
        } else {
            Image(
                image.asImageBitmap(),
                contentDescription = media?.name,
                modifier = Modifier.fillMaxSize()
                    .pointerInput(media?.id) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 6f)
                            offset = if (scale == 1f) Offset.Zero else offset + pan
                        }
                    }
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
            )
        }
    }
}
