/*
 * Renders the Stats screen as a titled column of label and value rows, reading three StateFlows of
 * StatsViewModel through collectAsState so that each new value recomposes the rows. Speeds and
 * session totals are formatted with the view model's companion helpers. The session totals are the
 * traffic totals minus the traffic baseline, with negative results read as zero.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import llc.itdev.incy.ui.viewmodel.StatsViewModel
import llc.itdev.incy.ui.viewmodel.StatsViewModel.Companion.formatBytes
import llc.itdev.incy.ui.viewmodel.StatsViewModel.Companion.sessionTotals

/** The connection state, its last message, and the session's speeds and totals, updated each second. */
@Composable
fun StatsScreen(viewModel: StatsViewModel) {
    val state by viewModel.state.collectAsState()
    val lastError by viewModel.lastError.collectAsState()
    val traffic by viewModel.traffic.collectAsState()
    // Worked out again on every recomposition from the current traffic value. With totalUp 5000
    // and a baseline of 2000, the upload total is 3000; a baseline above the totals reads as 0.
    val (sessionUp, sessionDown) = sessionTotals(traffic)

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Statistics", style = MaterialTheme.typography.titleLarge)
        StatRow("Connection", state.name)
        // The row is left out while lastError is null, so the rows below move up.
        lastError?.let { StatRow("Last message", it) }
        // formatBytes turns 1536 into 1536 / 1024 = 1.5 in unit KB, so this row reads "1.5 KB/s";
        // values under 1024 show whole bytes, such as "800 B/s".
        StatRow("Upload speed", "${formatBytes(traffic.speedUp)}/s")
        StatRow("Download speed", "${formatBytes(traffic.speedDown)}/s")
        StatRow("Uploaded this session", formatBytes(sessionUp))
        StatRow("Downloaded this session", formatBytes(sessionDown))
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The weight gives the label all spare width, which pushes the value to the right edge.
        Text(label, Modifier.weight(1f))
        Text(value)
    }
}
