/*
 * Builds the window's top level from the state held in AppHost. The screen flow decides which
 * screen body is composed, and both navigation forms write the clicked entry back into that flow.
 * Two long-running effects feed ConfigSync results into SyncViewModel and SyncMessages into the
 * snackbar host, and a third opens the import dialog. ConfigSync and SyncViewModel are fetched
 * from Koin once and shared by the Home and Servers screens, while the other view models arrive as
 * parameters. label and icon turn a Screen into the text and vector shown for it.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import llc.itdev.incy.presentation.ui.components.SyncMessages
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.ui.composables.UpdateStateCollector
import llc.itdev.incy.ui.design.LocalAppColors
import llc.itdev.incy.ui.design.LocalCompactLayout
import llc.itdev.incy.ui.viewmodel.AppHost
import llc.itdev.incy.ui.viewmodel.AppHost.Screen
import llc.itdev.incy.ui.viewmodel.LogsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.StatsViewModel
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import org.koin.java.KoinJavaComponent

/**
 * The window's content: a navigation rail (tabs in the compact layout) over the seven screens,
 * the open one kept in [appHost]; the config dialogs; a snackbar for [SyncMessages], fed from
 * ConfigSync's results; and the import dialog, opened once when onboarding was accepted.
 */
@Composable
fun MainScreen(
    configActions: ConfigActions,
    subscriptionsViewModel: SubscriptionsViewModel,
    settingsViewModel: SettingsViewModel,
    appHost: AppHost,
    routingViewModel: RoutingViewModel,
    statsViewModel: StatsViewModel,
    logsViewModel: LogsViewModel,
    onboardingAccepted: Boolean,
) {
    // remember limits the Koin lookup to the first composition, so recompositions reuse the same
    // ConfigSync. The LaunchedEffect below is keyed on it and would restart its collection if a
    // different instance came back.
    val configSync = remember { KoinJavaComponent.get<ConfigSync>(ConfigSync::class.java) }
    val syncViewModel = remember { KoinJavaComponent.get<SyncViewModel>(SyncViewModel::class.java) }
    // Reading the flow through collectAsState recomposes MainScreen on every screen change, which
    // swaps the branch taken in body's when. A screen's own remembered state is dropped when it
    // leaves composition.
    val screen by appHost.screen.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Only decides whether the dialog is drawn now. The once-only rule lives in
    // appHost.importOffered, which outlives a re-created window.
    var importOpen by remember { mutableStateOf(false) }

    LaunchedEffect(configSync, syncViewModel) {
        // The collection runs for as long as MainScreen stays composed. Each ConfigSync result
        // goes to an UpdateStateCollector built over syncViewModel.
        configSync.results.collect(UpdateStateCollector(syncViewModel))
    }
    // One message at a time; errors stay until dismissed.
    LaunchedEffect(snackbarHostState) {
        SyncMessages.messages.collect { message ->
            val error = message.kind == SyncMessages.Kind.ERROR
            // showSnackbar suspends until the snackbar is dismissed or times out, so the collect
            // loop takes the next message only after that. For an error, the Indefinite duration
            // means only the dismiss action ends the wait.
            snackbarHostState.showSnackbar(
                message.text,
                withDismissAction = error,
                duration = if (error) SnackbarDuration.Indefinite else SnackbarDuration.Short,
            )
        }
    }
    // Keyed on onboardingAccepted, so it runs at first composition and again whenever the flag
    // changes. When the flag is false it does nothing.
    LaunchedEffect(onboardingAccepted) {
        // importOffered is checked and set before the dialog opens. This keeps it to one showing
        // per AppHost, even if the effect runs again with true.
        if (onboardingAccepted && !appHost.importOffered) {
            appHost.importOffered = true
            importOpen = true
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        val body: @Composable (Modifier) -> Unit = { modifier ->
            Box(modifier) {
                // The when must name every Screen, so a new entry needs a branch here and one in
                // icon.
                when (screen) {
                    Screen.HOME -> HomeScreen(configActions, configSync, syncViewModel)
                    Screen.SERVERS -> ServersScreen(configActions, configSync, syncViewModel)
                    Screen.SUBSCRIPTIONS -> SubscriptionsScreen(subscriptionsViewModel)
                    Screen.ROUTING -> RoutingScreen(routingViewModel)
                    Screen.STATS -> StatsScreen(statsViewModel)
                    Screen.LOGS -> LogsScreen(logsViewModel)
                    Screen.SETTINGS -> SettingsScreen(settingsViewModel)
                }
            }
        }
        if (LocalCompactLayout.current) {
            Column(Modifier.padding(padding).fillMaxSize()) {
                // screen.ordinal is the right tab index because the tabs are emitted from
                // Screen.entries in declaration order. Reordering the enum moves tabs and indices
                // together.
                PrimaryScrollableTabRow(selectedTabIndex = screen.ordinal) {
                    Screen.entries.forEach { entry ->
                        Tab(
                            selected = entry == screen,
                            onClick = { appHost.screen.value = entry },
                            text = { Text(label(entry)) },
                        )
                    }
                }
                // weight(1f) gives the body all the height left under the tab row.
                body(Modifier.weight(1f).fillMaxSize())
            }
        } else {
            Row(Modifier.padding(padding).fillMaxSize()) {
                NavigationRail {
                    Screen.entries.forEach { entry ->
                        NavigationRailItem(
                            selected = entry == screen,
                            onClick = { appHost.screen.value = entry },
                            icon = { Icon(icon(entry), contentDescription = null) },
                            label = { Text(label(entry)) },
                        )
                    }
                    // The weighted spacer takes the rail's spare height and pushes ConnectionDot
                    // to its foot. The compact layout shows no dot.
                    Spacer(Modifier.weight(1f))
                    ConnectionDot(appHost)
                }
                body(Modifier.weight(1f).fillMaxSize())
            }
        }
    }

    // Composed after the Scaffold, whichever screen is open, so config dialogs can appear over any
    // screen.
    ConfigDialogs(configActions, configSync)
    if (importOpen) {
        // Dismissing only clears importOpen. importOffered stays true, so the dialog is not
        // offered again.
        ImportDialog(configActions, onDismiss = { importOpen = false })
    }
}

/** A dot in the connection state's colour at the foot of the rail, with the state's name. */
@Composable
private fun ConnectionDot(appHost: AppHost) {
    // Recomposes on each connection state change. The text is the enum constant's name in lower
    // case.
    val state by appHost.connectionState.collectAsState()
    Column(Modifier.padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(10.dp).background(LocalAppColors.current.status, CircleShape))
        Text(state.name.lowercase(), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Lower-cases the enum name and then capitalises its first letter, so SUBSCRIPTIONS becomes
 * Subscriptions.
 */
private fun label(screen: Screen): String = screen.name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * when is an expression here, so the compiler rejects it until every Screen has an icon.
 */
private fun icon(screen: Screen): ImageVector =
    when (screen) {
        Screen.HOME -> Icons.Filled.Home
        Screen.SERVERS -> Icons.Filled.Dns
        Screen.SUBSCRIPTIONS -> Icons.Filled.Subscriptions
        Screen.ROUTING -> Icons.Filled.Route
        Screen.STATS -> Icons.Filled.BarChart
        Screen.LOGS -> Icons.Filled.Description
        Screen.SETTINGS -> Icons.Filled.Settings
    }
