/*
 * Renders one server row by reading the shared selection and expansion state, working out whether
 * the config passes the subscription filter, and handing flags and memoized callbacks to
 * ServerRowBody. Update, rename and draft callbacks are built only for visible rows and passed as
 * null otherwise, so the row body receives no handler for those actions on hidden rows.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.matchesFilter

@Composable
private fun ServerRowContent(
    subscriptions: Map<String, Subscription>,
    config: VLESSConfig,
    filter: String,
    actions: ConfigActions,
    updateState: ConfigSync,
    updateResults: SyncViewModel,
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
    val subscription = config.subscriptionId()?.let(subscriptions::get)
    // Configs without a subscription always qualify; others must match the filter.
    val visible = config.subscriptionId() == null || (subscription != null && matchesFilter(subscription, filter))
    val currentConfig = selectedConfigState.value
    // True when the selected config has this row's id.
    val areEqual = currentConfig?.id() == config.id()
    // This checks the config's id against the expanded-group set.
    val containsGroup = config.id() in expandedGroupsState.value
    // This selection check uses uniqueKey rather than id.
    val containsId = config.uniqueKey() in selectedIdsState.value
    // Keys make the lambda rebuild only when actions or config change, not on every recomposition.
    val onSelect = remember(actions, config) { createSelectAction(actions, config) }
    val onToggle = remember(updateState, config) { createToggleAction(updateState, config) }
    val onUpdate = if (visible) remember(updateState, config, updateResults) { createUpdateAction(updateState, config, updateResults) } else null
    val onDelete = remember(updateState, config) { createDeleteAction(updateState, config) }
    // Keyed on updateState alone, so the state holders captured here are the ones from the first
    // remember call.
    val onRename = if (visible) remember(updateState) { createRenameAction(updateState, nameState, remarksState) } else null
    // With no keys, the lambda is created once and keeps the first draftConfigState it saw.
    val onDraft = if (visible) remember { createDraftAction(draftConfigState) } else null

    ServerRowBody(config, areEqual, containsGroup, containsId, onSelect, onToggle, onUpdate = onUpdate, onDelete = onDelete, selected = selected, selectedGroup = selectedGroup, visible = visible, onRename = onRename, onDraft = onDraft)
}
