/*
 * One config of the Home list, and the setters the Home sections hand to it. The item shows the
 * config's name and address with its latency, marks the selected and the connected server, and
 * offers refresh (for a subscription's config), edit and delete.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.ui.screens.LatencyLabel
import llc.itdev.incy.presentation.ui.screens.highlight

/**
 * [testing] marks a latency test under way and [connected] the connected server; [compact] drops
 * the address line; [text] is highlighted in the name and address. An item whose subscription is
 * filtered out is not [visible] and shows nothing, and only visible items get the edit callbacks:
 * the edit button hands the config to [onDraftChanged]. [onUrlChange] and [onFieldChanged] have no
 * field to serve in the item itself.
 */
@Composable
fun HomeConfigContent(
    config: VLESSConfig,
    selected: Boolean,
    testing: Boolean,
    connected: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit,
    onSyncClick: () -> Unit,
    compact: Boolean,
    text: String,
    modifier: Modifier,
    visible: Boolean,
    onUrlChange: ((String) -> Unit)?,
    onFieldChanged: ((String) -> Unit)?,
    onDraftChanged: ((VLESSConfig) -> Unit)?,
) {
    if (!visible) return
    Card(onClick = onSelect, modifier = modifier) {
        Row(Modifier.padding(if (compact) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    highlight(config.name(), text),
                    color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
                    fontWeight = if (selected) FontWeight.Bold else null,
                )
                if (!compact) {
                    Text(highlight("${config.protocol.name} · ${config.address}:${config.port}", text), style = MaterialTheme.typography.bodySmall)
                }
                if (connected) Text("Connected", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            LatencyLabel(config, testing)
            if (config.subscriptionId != null) {
                IconButton(onSyncClick) { Icon(Icons.Filled.Sync, "Refresh subscription") }
            }
            if (onDraftChanged != null) IconButton({ onDraftChanged(config) }, content = HomeScreenLambdas.settingsIcon)
            IconButton(onDelete) { Icon(Icons.Filled.Delete, "Delete") }
        }
    }
}

/** An edited field's text goes to both holders the item was given. */
fun onFieldChanged(nameState: MutableState<String>, hostState: MutableState<String>, value: String) {
    nameState.value = value
    hostState.value = value
}

/** Makes [value] the config being drafted (edited). */
fun onDraftChanged(draftState: MutableState<VLESSConfig?>, value: VLESSConfig) {
    draftState.value = value
}
