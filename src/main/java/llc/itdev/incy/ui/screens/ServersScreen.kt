/*
 * Lays out the servers screen: filter controls and action buttons above a lazy list of rows, each
 * drawn by ServerRowContent. Configs come from ConfigActions and subscriptions from the
 * subscription repository. Search text, sort key and protocol go through ProtocolFilterLambda to
 * give the shown list, while the subscription filter is applied per row as a visibility flag.
 * Selection mode and the selected ids live in ConfigSync, so they outlive this screen. The search,
 * filter and sort state is remembered here and resets when another screen is opened.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.matchesFilter
import llc.itdev.incy.presentation.theme.ServerPalette
import llc.itdev.incy.presentation.ui.components.SyncMessages
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.ui.composables.ServerRowContent
import llc.itdev.incy.ui.composables.ServersScreenLambdas
import llc.itdev.incy.ui.design.LocalAppColors
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.vpn.ProtocolFilterLambda

/**
 * The servers list: search, subscription and protocol filters and a sort order over the configs;
 * paste links from the clipboard, ping all, and a selection mode that deletes the selected rows.
 * Clicking a row connects to it (or, in selection mode, selects it).
 */
@Composable
fun ServersScreen(configActions: ConfigActions, configSync: ConfigSync, syncViewModel: SyncViewModel) {
    val configs by configActions.configs.collectAsState()
    // remember limits the repository lookup to the first composition instead of repeating it on
    // every recomposition.
    val subscriptions by remember { subscriptionRepository() }.subscriptions.collectAsState()
    val busy by configActions.busy.collectAsState()
    val selectionModeState = configSync.selectionMode.collectAsState()
    val selectedIds by configSync.selectedIds.collectAsState()
    // These are kept as State objects rather than unwrapped because they are passed down to
    // ServerRowContent as they are.
    val selectedConfigState = configActions.selectedConfig().collectAsState()
    val testingState = configActions.repository.testingConfigIds.collectAsState()
    val connectedState = rememberConnectedKeys(configActions)
    // These edit and overlay states are created here but read and written only by
    // ServerRowContent. One instance of each is shared by all rows.
    val searchState = remember { mutableStateOf("") }
    // "all" is the subscription filter's no-filter value, matching the All entry in the menu
    // below.
    var subscriptionFilter by remember { mutableStateOf("all") }
    // null means every protocol.
    var protocol by remember { mutableStateOf<ProxyProtocol?>(null) }
    var sortKey by remember { mutableStateOf("") }
    val editOverlayNameState = remember { mutableStateOf("") }
    val userDisconnectReasonState = remember { mutableStateOf("") }
    val configToEditState = remember { mutableStateOf<VLESSConfig?>(null) }
    val scope = rememberCoroutineScope()
    val colors = LocalAppColors.current
    val palette = ServerPalette(colors.accent, colors.inactive)
    // Recomputed on every recomposition from the current configs, sort key, search text and
    // protocol. The subscription filter takes no part in it.
    val shown = ProtocolFilterLambda(configs, sortKey, searchState.value, protocol)()
    val subscriptionsById = subscriptions.associateBy { it.id }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        OutlinedTextField(
            searchState.value,
            { searchState.value = it },
            Modifier.fillMaxWidth(),
            label = { Text("Search") },
            singleLine = true,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The choice values are subscription ids; the names are only menu labels.
            Choice("Subscription", listOf("all" to "All") + subscriptions.map { it.id to it.name }, subscriptionFilter) {
                subscriptionFilter = it
            }
            Choice("Protocol", listOf(null to "All") + ProxyProtocol.entries.map { it to it.name }, protocol) { protocol = it }
            Choice("Sort", SORT_KEYS, sortKey) { sortKey = it }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ pasteLinks(configActions) }) { Text("Paste") }
            // Runs in the composition's scope, so the ping is cancelled if this screen leaves
            // composition. The button is off while configActions reports busy.
            OutlinedButton({ scope.launch { configActions.ping() } }, enabled = !busy) { Text("Ping all") }
            if (selectionModeState.value) {
                // Disabled when nothing is selected; deletion goes through ConfigSync with
                // configActions.
                Button({ configSync.deleteSelected(configActions) }, enabled = selectedIds.isNotEmpty()) { Text("Delete selected") }
                TextButton({ configSync.setSelectionMode(false) }) { Text("Done") }
            } else {
                TextButton({ configSync.setSelectionMode(true) }) { Text("Select") }
            }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item(content = ServersScreenLambdas.itemSpacerTop)
            // Keyed by id, so shown must not hold two configs with the same id.
            items(shown, key = { it.id }) { config ->
                val subscription = subscriptionsById[config.subscriptionId]
                // Configs without a subscription always pass. A config whose subscription id is
                // missing from the loaded list counts as filtered out. Either way the row is still
                // composed and receives visible as a flag.
                val visible = config.subscriptionId == null || (subscription != null && matchesFilter(subscription, subscriptionFilter))
                ServerRowContent(
                    config.uniqueKey() in selectedIds, palette, configSync, config, selectionModeState, configActions, visible,
                    syncViewModel, selectedConfigState, testingState, connectedState, searchState, editOverlayNameState,
                    userDisconnectReasonState, configToEditState,
                )
                // Only visible rows are followed by the compact spacer, so hidden rows add none.
                if (visible) ServersScreenLambdas.itemSpacerCompact(this)
            }
        }
    }
}

/**
 * The empty key means no sorting; each pair is a key followed by its menu label.
 */
private val SORT_KEYS = listOf("" to "None", "name" to "Name", "address" to "Address", "protocol" to "Protocol")

/** A button naming the current choice that opens a menu of the others. */
@Composable
private fun <T> Choice(label: String, choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // Shows the name paired with the selected value, compared with ==. When no pair matches,
        // for example a subscription id that has since been removed, it reads All.
        TextButton({ open = true }) { Text("$label: ${choices.firstOrNull { it.first == selected }?.second ?: "All"}") }
        DropdownMenu(open, { open = false }) {
            choices.forEach { (value, name) ->
                DropdownMenuItem({ Text(name) }, {
                    // Closing after onSelect shuts the menu on every pick, including a pick of the
                    // current value.
                    onSelect(value)
                    open = false
                })
            }
        }
    }
}

/** Imports the config links held by the clipboard and says how many there were. */
private fun pasteLinks(configActions: ConfigActions) {
    // Called straight from the click handler, outside any coroutine. The count is the size of the
    // returned list, and zero is reported as an error.
    val added = configActions.importFromClipboard().size
    if (added > 0) SyncMessages.showSuccess("Imported $added config(s)") else SyncMessages.showError("The clipboard holds no config links")
}
