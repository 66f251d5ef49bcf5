package llc.itdev.incy.service

import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.WindowsDnsAdapterBackend

/** The last steps at exit; referencing the object runs them once. Each step's failure is ignored. */
object AppTeardown {
    init {
        runCatching { IncyCore.stop() }
        if (Platform.isWindows()) runCatching { WindowsDnsAdapterBackend.store.restore() }
        runCatching { InstanceGate.release() }
        runCatching { Logger.close() }
    }
}
