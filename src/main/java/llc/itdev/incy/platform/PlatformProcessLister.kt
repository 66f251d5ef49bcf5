/*
 * Picks one ProcessLister by the current OS when the object is first initialized, and forwards
 * every process-list request to it.
 */
package llc.itdev.incy.platform

/**
 * Facade for the per-OS [ProcessLister] implementations.
 */
object PlatformProcessLister : ProcessLister {
    private val delegate: ProcessLister = when {
        Platform.isWindows() -> WindowsProcessLister()
        Platform.isMac() -> MacProcessLister()
        else -> DefaultProcessLister()
    }

    override fun getRunningProcesses(): List<ProcessInfo> = delegate.getRunningProcesses()
}
