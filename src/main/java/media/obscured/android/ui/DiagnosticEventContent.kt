/*
 * Renders one diagnostic event as a padded column: a heading of category and name, the elapsed
 * time, and its details as one line of key=value pairs, shown only when there are any. It extends
 * ColumnScope but lays out its own nested Column and uses nothing from the receiver.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import media.obscured.android.data.DiagnosticEvent

@Composable
internal fun ColumnScope.DiagnosticEventContent(event: DiagnosticEvent) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading joins category and name with a middle dot, for example "net · connect".
            Text(
                text = "${event.category} · ${event.name}",
                color = mint,
                fontWeight = FontWeight.SemiBold,
            )
            // The elapsed time gets a leading plus sign, so 250 shows as "+250 ms".
            Text(
                text = "+${event.elapsedMs} ms",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
            if (event.details.isNotEmpty()) {
                // Entries are joined with two spaces in the map's iteration order, so {a=1, b=2}
                // shows as "a=1  b=2".
                val details = event.details.entries.joinToString(separator = "  ") { "${it.key}=${it.value}" }
                Text(
                    text = details,
                    modifier = Modifier.padding(top = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
