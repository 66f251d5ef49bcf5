/*
 * Renders one server entry in a horizontal row, with a tappable checkbox icon in front of it while
 * selection mode is on. It unwraps the passed State holders into local values and derives this
 * config's selected, testing and connected flags. Every interaction is wrapped in a remembered
 * lambda before being handed to ServerRow. Selection goes through ConfigSync, connecting and
 * details go through ConfigActions, and overlay names go through SyncViewModel. The remaining
 * callbacks write straight into the caller's MutableState holders.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.presentation.theme.ServerPalette
import llc.itdev.incy.presentation.ui.screens.ServerRow
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.matchesFilter
import org.koin.java.KoinJavaComponent

/**
 * Row for one server: a selection checkbox while selection mode is on, followed by the server entry.
 */
@Composable
fun ServerRowContent(
    selected: Boolean,
    palette: ServerPalette,
    sync: ConfigSync,
    config: VLESSConfig,
    selectionModeState: State<Boolean>,
    actions: ConfigActions,
    visible: Boolean,
    viewModel: SyncViewModel,
    selectedConfigState: State<VLESSConfig?>,
    testingIdsState: State<Set<String>>,
    connectedKeysState: State<Set<String>>,
    searchQueryState: State<String>,
    editOverlayNameState: MutableState<String>,
    userDisconnectReasonState: MutableState<String>,
    configToEditState: MutableState<VLESSConfig?>,
) {
    // These are delegated locals, so each read calls the State's getValue; reading them here makes
    // this composable recompose whenever any of them changes.
    val selectionMode by selectionModeState
    val selectedConfig by selectedConfigState
    val testing by testingIdsState
    val connected by connectedKeysState
    val searchQuery by searchQueryState
    Row(
        Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox appears only in selection mode; outside it the row starts directly with the
        // server entry.
        if (selectionMode) {
            val imageVector =
                if (selected) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank
            val contentDescription = if (selected) "Deselect server" else "Select server"
            // Both the checked and unchecked colours come from the palette, so a selected row is
            // marked by the accent colour and the filled icon together.
            val tint = if (selected) palette.accent else palette.inactive
            // Stable callback for checkbox selection
            val onSelectCheckbox = remember(sync, config) {
                {
                    // While selection mode is on, the checkbox and the row body both call
                    // toggleSelection on the same config, so either tap target flips the same
                    // selection.
                    sync.toggleSelection(config)
                }
            }
            Icon(
                imageVector, contentDescription,
                Modifier
                    .padding(start = 12.dp)
                    .size(20.dp)
                    .clickable(onClick = onSelectCheckbox),
                tint = tint
            )
        }
        // A null selected config yields false, since null never equals a config id.
        val isSelected: Boolean = selectedConfig?.id == config.id
        val isTesting: Boolean = testing.contains(config.id)
        // Connected entries are matched by server key, not by the id used for the selected
        // and testing checks.
        val isConnected: Boolean = connected.contains(config.serverKey)
        // Stable callback for server selection/connection; toggles selection while selection mode is on
        val onSelect: () -> Unit = remember(selectionModeState, sync, config, actions) {
            {
                // selectionMode is read when the lambda runs, not when it was remembered, because
                // the delegated local reads the State on each access. Keying remember on the State
                // object rather than its value avoids rebuilding the lambda on every mode switch.
                if (selectionMode) sync.toggleSelection(config) else actions.connect(config)
            }
        }
        // Stable callback for showing details overlay
        val onShowDetails: () -> Unit = remember(actions, config) {
            {
                actions.showDetails(config)
            }
        }
        // Stable callback for editing
        val onEdit: () -> Unit = remember(sync, config) {
            {
                sync.edit(config)
            }
        }
        // Stable callback for updating overlay names
        val onUpdateOverlayNames: (String) -> Unit = remember(viewModel) {
            { name ->
                viewModel.updateOverlayName(name)
            }
        }
        // Stable callback for user disconnect reason
        val onUserDisconnectReason: (String) -> Unit = remember {
            { reason ->
                userDisconnectReasonState.value = reason
            }
        }
        // Stable callback for config to edit
        val onConfigToEdit: (VLESSConfig?) -> Unit = remember {
            { configEdit ->
                configToEditState.value = configEdit
            }
        }
        // Arguments are positional, so their order must match ServerRow's parameter list exactly.
        ServerRow(
            config,
            isSelected,
            isTesting,
            isConnected,
            onSelect,
            onShowDetails,
            onEdit,
            visible,
            searchQuery,
            Modifier.fillMaxWidth(),
            true,
            onUpdateOverlayNames,
            onUserDisconnectReason,
            onConfigToEdit
        )
    }
}

/*
 * Renders one server row by reading the shared selection and expansion state, working out whether
 * the config passes the subscription filter, and handing flags and memoized callbacks to
 * ServerRowBody. Update, rename and draft callbacks are built only for visible rows and passed as
 * null otherwise, so the row body receives no handler for those actions on hidden rows.
 */
@Composable
private fun ServerRowContent(
    subscriptions: Map<String, Subscription>,
    config: VLESSConfig,
    filter: String,
    actions: ConfigActions,
    sync: ConfigSync,
    viewModel: SyncViewModel,
    selected: Boolean,
    selectedGroup: String,
    selectedConfigState: State<VLESSConfig?>,
    expandedGroupsState: State<Set<String>>,
    selectedIdsState: State<Set<String>>,
    nameState: MutableState<String>,
    remarksState: MutableState<String>,
    draftConfigState: MutableState<VLESSConfig>
) {
    // The lookup yields null both when the config has no subscription id and when the id is
    // missing from the map.
    val subscription = config.subscriptionId?.let(subscriptions::get)
    // Configs without a subscription always qualify; others must match the filter.
    val visible = config.subscriptionId == null || (subscription != null && matchesFilter(subscription, filter))
    // True when the selected config has this row's id.
    val isCurrent = selectedConfigState.value?.id == config.id
    // This checks the config's id against the expanded-group set.
    val isExpanded = config.id in expandedGroupsState.value
    // This selection check uses uniqueKey rather than id.
    val isChecked = config.uniqueKey() in selectedIdsState.value
    // Keys make the lambda rebuild only when actions or config change, not on every recomposition.
    val onSelect = remember(actions, config) { createSelectAction(actions, config) }
    val onToggle = remember(sync, config) { createToggleAction(sync, config) }
    val onUpdate = if (visible) remember(sync, config, viewModel) { createUpdateAction(sync, config, viewModel) } else null
    val onDelete = remember(sync, config) { createDeleteAction(sync, config) }
    // Keyed on sync alone, so the state holders captured here are the ones from the first
    // remember call.
    val onRename = if (visible) remember(sync) { createRenameAction(sync, nameState, remarksState) } else null
    // With no keys, the lambda is created once and keeps the first draftConfigState it saw.
    val onDraft = if (visible) remember { createDraftAction(draftConfigState) } else null

    ServerRowBody(config, isCurrent, isExpanded, isChecked, onSelect, onToggle, onUpdate = onUpdate, onDelete = onDelete, selected = selected, selectedGroup = selectedGroup, visible = visible, onRename = onRename, onDraft = onDraft)
}

private fun createSelectAction(actions: ConfigActions, config: VLESSConfig): () -> Unit = { actions.onSelectConfig(config) }

private fun createToggleAction(sync: ConfigSync, config: VLESSConfig): () -> Unit = { sync.toggleSelection(config) }

/** Asks to confirm a refresh of the config's subscription. */
private fun createUpdateAction(sync: ConfigSync, config: VLESSConfig, viewModel: SyncViewModel): () -> Unit = {
    sync.onShowSyncConfirmClick(config)
}

private fun createDeleteAction(sync: ConfigSync, config: VLESSConfig): () -> Unit = {
    KoinJavaComponent.get<ConfigActions>(ConfigActions::class.java).onDeleteConfig(config)
}

private fun createRenameAction(sync: ConfigSync, nameState: MutableState<String>, remarksState: MutableState<String>): (String) -> Unit =
    { value -> onFieldChanged(nameState, remarksState, value) }

private fun createDraftAction(draftConfigState: MutableState<VLESSConfig>): (VLESSConfig) -> Unit = { draftConfigState.value = it }

/**
 * The private ServerRowContent's body: a checkbox ([checked]) that toggles the selection, the name
 * (bold for the current config) that selects it, the address while [expanded], and refresh and
 * delete buttons. A hidden row shows nothing.
 */
@Composable
private fun ServerRowBody(
    config: VLESSConfig,
    isCurrent: Boolean,
    expanded: Boolean,
    checked: Boolean,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
    onUpdate: (() -> Unit)?,
    onDelete: () -> Unit,
    selected: Boolean,
    selectedGroup: String,
    visible: Boolean,
    onRename: ((String) -> Unit)?,
    onDraft: ((VLESSConfig) -> Unit)?,
) {
    if (!visible) return
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onToggle() })
        Column(Modifier.weight(1f)) {
            Text(config.name(), fontWeight = if (isCurrent) FontWeight.Bold else null)
            if (expanded) Text("${config.address}:${config.port}")
        }
        onUpdate?.let { IconButton(it) { Icon(Icons.Filled.Sync, "Refresh subscription") } }
        IconButton(onDelete) { Icon(Icons.Filled.Delete, "Delete") }
    }
}
