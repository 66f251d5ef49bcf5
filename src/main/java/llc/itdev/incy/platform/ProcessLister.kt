package llc.itdev.incy.platform

/** Lists the processes running on this machine (the Routing screen's bypass-app choices). */
interface ProcessLister {
    fun getRunningProcesses(): List<ProcessInfo>
}

/** One running process: its id, executable name, and full path when the OS reveals it. */
data class ProcessInfo(val pid: Long, val name: String, val path: String?)
