package llc.itdev.incy.service

import com.sun.jna.platform.win32.W32ServiceManager
import com.sun.jna.platform.win32.Winsvc
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.WindowsTunWorker

/** The installed IncyTunnel service (Windows TUN without elevation prompts). */
object ServiceHost {
    /**
     * Starts the service in the background if it is stopped, so the first TUN connect does not wait
     * for it; a missing service or denied access is only logged.
     */
    fun start() {
        if (!Platform.isWindows()) return
        Thread({
            try {
                W32ServiceManager(Winsvc.SC_MANAGER_CONNECT).use { manager ->
                    manager.openService(WindowsTunWorker.SERVICE_NAME, Winsvc.SERVICE_QUERY_STATUS or Winsvc.SERVICE_START)
                        .use { if (it.queryStatus().dwCurrentState == Winsvc.SERVICE_STOPPED) it.startService() }
                }
            } catch (e: Throwable) {
                Logger.info("ServiceHost", "IncyTunnel service not started: ${e.message}")
            }
        }, "ServiceHost").apply { isDaemon = true }.start()
    }
}
