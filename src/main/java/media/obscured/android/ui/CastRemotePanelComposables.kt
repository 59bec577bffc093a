package media.obscured.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/** "Minimise" text button label. */
private val minimiseLabel: @Composable RowScope.() -> Unit = { Text("Minimise", maxLines = 1) }

/** "+ VOL" text button label. */
private val volUpLabel: @Composable RowScope.() -> Unit = { Text("+ VOL", maxLines = 1) }

/** "− VOL" text button label. */
private val volDownLabel: @Composable RowScope.() -> Unit = { Text("\u2212 VOL", maxLines = 1) }

/** "−10" text button label. */
private val minus10Label: @Composable RowScope.() -> Unit = { Text("\u221210", maxLines = 1) }

/** "+10" text button label. */
private val plus10Label: @Composable RowScope.() -> Unit = { Text("+10", maxLines = 1) }

/** "|◀" tonal button label. */
private val rewindLabel: @Composable RowScope.() -> Unit = { Text("|\u25C0", maxLines = 1) }

/** "CC" tonal button label. */
private val ccLabel: @Composable RowScope.() -> Unit = { Text("CC", maxLines = 1) }

/** "▶|" tonal button label. */
private val skipLabel: @Composable RowScope.() -> Unit = { Text("\u25B6|", maxLines = 1) }

/** "Stop casting" tonal button label, single line with ellipsis. */
private val stopCastingLabel: @Composable RowScope.() -> Unit = {
    Text("Stop casting", overflow = TextOverflow.Ellipsis, maxLines = 1)
}
