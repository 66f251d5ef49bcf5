/*
 * Renders the Routing screen from RoutingViewModel's flows and sends every change straight back to
 * the view model. Apart from the app list it derives, it keeps no state of its own. A reload is
 * requested each time the screen enters composition, which refreshes the process list and the geo
 * file states.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import java.util.concurrent.TimeUnit

/**
 * The tunnel mode, the geo data files with a re-download and their base URLs, and the apps that
 * bypass the tunnel: the running processes, plus chosen apps that are not running now.
 */
@Composable
fun RoutingScreen(viewModel: RoutingViewModel) {
    val mode by viewModel.tunnelMode.collectAsState()
    val bypass by viewModel.bypassApps.collectAsState()
    val processes by viewModel.processes.collectAsState()
    val geoFiles by viewModel.geoFiles.collectAsState()
    val downloading by viewModel.geoDownloading.collectAsState()
    val baseUrls by viewModel.geoBaseUrls.collectAsState()
    // Unit as the key runs the reload once per entry into composition, not on recomposition.
    // Switching away and back reloads.
    LaunchedEffect(Unit) { viewModel.reload() }
    // The union keeps bypass apps that are not running, so they can still be unticked. distinct
    // matters because the rows below are keyed by name, and a LazyColumn does not allow duplicate
    // keys. Sorting ignores case, so bash comes before Chrome.
    val apps = (processes + bypass).distinct().sortedBy { it.lowercase() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // valueOf cannot fail here because every chip is an entry's name.
            SettingChoice("Tunnel mode", TunnelMode.entries.map { it.name }, mode.name) { viewModel.setTunnelMode(TunnelMode.valueOf(it)) }
        }
        item { Text("Geo data", style = MaterialTheme.typography.titleMedium) }
        items(geoFiles) { file ->
            Text("${file.name}: ${if (file.present) age(file.modifiedAt) else "missing"}")
        }
        item {
            // Disabled while a download runs; the view model also ignores a second call.
            Button(onClick = viewModel::redownloadGeo, enabled = !downloading) {
                Text(if (downloading) "Downloading…" else "Download again")
            }
        }
        item { SettingText("Geo data base URLs (comma-separated)", baseUrls, viewModel::setGeoBaseUrls) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Apps that bypass the tunnel", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = viewModel::reload) { Text("Refresh list") }
            }
        }
        items(apps, key = { it }) { app ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The tick reflects membership in the stored set. Toggling asks the view model to
                // flip it, and the tick changes once the updated set comes back through
                // bypassApps.
                Checkbox(checked = app in bypass, onCheckedChange = { viewModel.toggleBypassApp(app) })
                Text(app)
            }
        }
    }
}

/** How long ago a file was written, in days, hours or minutes. */
private fun age(modifiedAt: Long): String {
    // coerceAtLeast stops a modification time in the future from giving a negative age; such a
    // file reads as 0 minute(s) old.
    val minutes = TimeUnit.MILLISECONDS.toMinutes((System.currentTimeMillis() - modifiedAt).coerceAtLeast(0L))
    // Integer division rounds down: 59 minutes gives 59 minute(s), 90 gives 1 hour(s), and 1500
    // gives 1 day(s).
    return when {
        minutes >= 24 * 60 -> "${minutes / (24 * 60)} day(s) old"
        minutes >= 60 -> "${minutes / 60} hour(s) old"
        else -> "$minutes minute(s) old"
    }
}
