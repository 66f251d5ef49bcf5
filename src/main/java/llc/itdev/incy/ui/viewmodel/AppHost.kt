package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.TunnelService

/** App-wide UI state: the connection state the colours follow, and the screen that is open. */
class AppHost() {
    /** The screens of the navigation, in the order they are listed. */
    enum class Screen { HOME, SERVERS, SUBSCRIPTIONS, ROUTING, STATS, LOGS, SETTINGS }

    val connectionState: StateFlow<ConnectionState> = TunnelService.state

    val screen = MutableStateFlow(Screen.HOME)

    /** Set once the import dialog was offered after onboarding; the window may be created anew later. */
    var importOffered = false
}
