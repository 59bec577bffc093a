package media.obscured.android.ui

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
