/*
 * Builds the lazy-list item for the server at an index: it picks the config, checks its
 * subscription against the filter, and wraps HomeConfigItem in a ServerItemFrame that is
 * told whether this is the final entry.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.matchesFilter
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.presentation.ui.screens.ServerItemFrame
import llc.itdev.incy.presentation.viewmodel.SyncViewModel

/**
 * Item content for one server of the indexed server list.
 */
@Composable
fun LazyItemScope.ServerItemsContent(
    index: Int,
    items: List<VLESSConfig>,
    configs: List<VLESSConfig>,
    subscriptionsById: Map<String?, Subscription>,
    subscriptionFilter: String,
    actions: ConfigActions,
    sync: ConfigSync,
    compactMode: Boolean,
    viewModel: SyncViewModel,
    selectedConfigState: State<VLESSConfig?>,
    testingIdsState: State<Set<String>>,
    connectedKeysState: State<Set<String>>,
    searchQueryState: State<String>,
    editOverlayNameState: MutableState<String>,
    userDisconnectReasonState: MutableState<String>,
    configToEditState: MutableState<VLESSConfig?>,
) {
    // index must lie within items' bounds, or this lookup throws.
    val config = items[index]
    // The flag is measured against items, the list the index walks; with five items, only index 4
    // gives true.
    val isLast = index == items.lastIndex
    val subscription = subscriptionsById[config.subscriptionId]
    // Configs without a subscription are always shown; others only if their subscription passes the filter
    val isSubscriptionVisible = if (config.subscriptionId == null) true
    else if (subscription != null) matchesFilter(subscription, subscriptionFilter) else false
    // A config whose subscription id is set but has no entry in the map gets false for
    // isSubscriptionVisible, the same as one that fails the filter.
    ServerItemFrame(isLast) {
        HomeConfigItem(
            config,
            actions,
            sync,
            compactMode,
            isSubscriptionVisible,
            viewModel,
            selectedConfigState,
            testingIdsState,
            connectedKeysState,
            searchQueryState,
            editOverlayNameState,
            userDisconnectReasonState,
            configToEditState
        )
    }
}
