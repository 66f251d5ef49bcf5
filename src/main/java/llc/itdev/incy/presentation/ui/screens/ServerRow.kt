/*
 * One row of the servers list and the frame of one Home list item. The row shows the config's
 * name, protocol and address, its latency (or a testing mark), whether it is the selected and the
 * connected server, and icon buttons that act on that config: copy its link, show the link as a QR
 * code, test its latency, open its details, edit it.
 */
package llc.itdev.incy.presentation.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.ui.components.SyncMessages
import llc.itdev.incy.ui.composables.ServersScreenLambdas
import llc.itdev.incy.ui.screens.QrCodeDialog
import llc.itdev.incy.vpn.ConfigActions
import org.koin.java.KoinJavaComponent
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * One server. [testing] is true while its latency test runs; [connected] marks the connected
 * server; [showActions] shows the icon buttons. A row that is not [visible] (its subscription is
 * filtered out) shows nothing. The edit button names the config in the overlay through
 * [onUpdateOverlayNames] before [onEdit] opens it. [onUserDisconnectReason] and [onConfigToEdit]
 * are the caller's hooks into its own state; no action of the row needs them.
 */
@Composable
fun ServerRow(
    config: VLESSConfig,
    selected: Boolean,
    testing: Boolean,
    connected: Boolean,
    onSelect: () -> Unit,
    onShowDetails: () -> Unit,
    onEdit: () -> Unit,
    visible: Boolean,
    searchQuery: String,
    modifier: Modifier,
    showActions: Boolean,
    onUpdateOverlayNames: (String) -> Unit,
    onUserDisconnectReason: (String) -> Unit,
    onConfigToEdit: (VLESSConfig?) -> Unit,
) {
    if (!visible) return
    val actions = remember { KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java) }
    var showQr by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    Card(onClick = onSelect, modifier = modifier) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (selected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
                if (selected) "Selected" else null,
                Modifier.size(18.dp),
                tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    highlight(config.name(), searchQuery),
                    fontWeight = if (selected) FontWeight.Bold else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    highlight("${config.protocol.name} · ${config.address}:${config.port}", searchQuery),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (connected) Text("Connected", color = accent, style = MaterialTheme.typography.labelSmall)
            }
            LatencyLabel(config, testing)
            if (showActions) {
                RowAction("Copy link", { copyLink(config) }, content = ServersScreenLambdas.copyIcon)
                RowAction("QR code", { showQr = true }, content = ServersScreenLambdas.qrCodeIcon)
                RowAction("Test latency", { actions.testLatency(config) }, !testing, ServersScreenLambdas.speedIcon)
                RowAction("Details", onShowDetails, content = ServersScreenLambdas.infoIcon)
                RowAction("Edit", {
                    onUpdateOverlayNames(config.name())
                    onEdit()
                }, content = ServersScreenLambdas.settingsIcon)
            }
        }
    }
    if (showQr) QrCodeDialog(config, onDismiss = { showQr = false })
}

/** Frames one Home list item; every item but the last is followed by a gap. */
@Composable
fun ServerItemFrame(isLast: Boolean, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = if (isLast) 0.dp else 8.dp)) {
        content()
    }
}

/** The config's last latency ("-" before any test, "failed" for -1), or a testing mark while [testing]. */
@Composable
internal fun LatencyLabel(config: VLESSConfig, testing: Boolean) {
    val actions = remember { KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java) }
    val latencies by actions.repository.pingResultRepository.latencies.collectAsState()
    val ms = latencies[config.id]
    Text(
        when {
            testing -> "testing…"
            ms == null -> "-"
            ms < 0 -> "failed"
            else -> "$ms ms"
        },
        color = if (!testing && ms != null && ms < 0) MaterialTheme.colorScheme.error else Color.Unspecified,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** [text] with each case-insensitive occurrence of [query] in bold on a tinted background. */
@Composable
internal fun highlight(text: String, query: String): AnnotatedString {
    val style = SpanStyle(fontWeight = FontWeight.Bold, background = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
    return buildAnnotatedString {
        append(text)
        val needle = query.trim()
        if (needle.isEmpty()) return@buildAnnotatedString
        var at = text.indexOf(needle, ignoreCase = true)
        while (at >= 0) {
            addStyle(style, at, at + needle.length)
            at = text.indexOf(needle, at + needle.length, ignoreCase = true)
        }
    }
}

@Composable
private fun RowAction(label: String, onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    IconButton(onClick, Modifier.semantics { contentDescription = label }, enabled, content = content)
}

private fun copyLink(config: VLESSConfig) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(config.link), null) }
        .onSuccess { SyncMessages.showInfo("Link copied") }
        .onFailure { SyncMessages.showError("Cannot copy the link: ${it.message}") }
}
