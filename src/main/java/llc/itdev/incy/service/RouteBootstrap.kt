package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.WindowsDnsAdapterBackend

/** Start-up repair of routing state that a previous run left behind. */
class RouteBootstrap {
    /** On Windows, puts back adapter DNS that an unclean exit left pointed at the tunnel. */
    fun start() {
        if (!Platform.isWindows()) return
        // A tunnel that connected since launch owns the current capture.
        if (TunnelService.state.value.let { it != ConnectionState.DISCONNECTED && it != ConnectionState.ERROR }) return
        try {
            if (WindowsDnsAdapterBackend.store.restore()) Logger.info("Route", "Restored adapter DNS left by an unclean exit")
        } catch (e: Exception) {
            Logger.warn("Route", "Adapter DNS restore failed: ${e.message}")
        }
    }
}
