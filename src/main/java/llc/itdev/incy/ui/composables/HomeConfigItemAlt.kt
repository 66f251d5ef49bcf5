/*
 * Composes a single config row the same way as HomeConfigItem. Selection, testing and connection
 * flags are computed from shared State holders and passed to HomeConfigContent. The select, delete
 * and sync clicks are routed to ConfigActions and ConfigSync. Edits flow to the SyncViewModel and,
 * through onFieldChanged and onDraftChanged, into MutableState objects the caller owns and may
 * share across rows.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync

/**
 * Every helper here wraps one forwarding call, which keeps each lambda below a single expression.
 */
private fun selectConfig(actions: ConfigActions, config: VLESSConfig) {
    actions.onSelectConfig(config)
}

private fun deleteConfig(actions: ConfigActions, config: VLESSConfig) {
    actions.onDeleteConfig(config)
}

private fun showSyncConfirm(sync: ConfigSync, config: VLESSConfig) {
    sync.onShowSyncConfirmClick(config)
}

private fun inputUrl(viewModel: SyncViewModel, value: String) {
    viewModel.onUrlInput(value)
}

/**
 * A single value is handed to onFieldChanged together with both holders, and the choice of which
 * holder to update is made there.
 */
private fun changeField(nameState: MutableState<String>, hostState: MutableState<String>, value: String) {
    onFieldChanged(nameState, hostState, value)
}

private fun changeDraft(draftState: MutableState<VLESSConfig?>, value: VLESSConfig) {
    onDraftChanged(draftState, value)
}

@Composable
fun HomeConfigItemAlt(
    config: VLESSConfig,
    actions: ConfigActions,
    sync: ConfigSync,
    isCompact: Boolean,
    isVisible: Boolean,
    viewModel: SyncViewModel,
    configState: State<VLESSConfig?>,
    testingIdsState: State<Set<String>>,
    connectedKeysState: State<Set<String>>,
    textState: State<String>,
    nameState: MutableState<String>,
    hostState: MutableState<String>,
    draftState: MutableState<VLESSConfig?>
) {
    // A null selection gives null from the safe call, so the row is unselected unless ids match
    // exactly.
    val isSelected = configState.value?.id == config.id
    // For example, an id of "x" against the set {"x"} marks the row as testing until "x" leaves
    // the set.
    val isTesting = testingIdsState.value.contains(config.id)
    // Connected keys are looked up by tag(), while selection and testing ids use id().
    val isConnected = connectedKeysState.value.contains(config.tag())

    // The edit callbacks are only passed while the item is visible
    HomeConfigContent(
        config,
        isSelected,
        isTesting,
        isConnected,
        onSelect = { selectConfig(actions, config) },
        onDelete = { deleteConfig(actions, config) },
        onSyncClick = { showSyncConfirm(sync, config) },
        isCompact,
        text = textState.value,
        Modifier.fillMaxWidth(),
        isVisible,
        onUrlChange = when {
            // A hidden item passes null here, not a lambda, so its URL input never reaches the
            // view model.
            isVisible -> { value -> inputUrl(viewModel, value) }
            else -> null
        },
        onFieldChanged = when {
            isVisible -> { value -> changeField(nameState, hostState, value) }
            else -> null
        },
        onDraftChanged = when {
            // This lambda captures draftState directly, so draft edits land in the caller's holder
            // and not in state owned by this row.
            isVisible -> { value -> changeDraft(draftState, value) }
            else -> null
        }
    )
}
