package llc.itdev.incy.platform

import java.io.File

/** Processes through ProcessHandle; ones whose command the OS hides (other users') are left out. */
class DefaultProcessLister : ProcessLister {
    override fun getRunningProcesses(): List<ProcessInfo> = ProcessHandle.allProcesses().toList().mapNotNull { handle ->
        val command = handle.info().command().orElse(null) ?: return@mapNotNull null
        ProcessInfo(handle.pid(), File(command).name, command)
    }
}
