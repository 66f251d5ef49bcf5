package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/**
 * Processes from tasklist, which also names other users' and services' processes; the path comes
 * from ProcessHandle where Windows lets this user read it.
 */
class WindowsProcessLister : ProcessLister {
    override fun getRunningProcesses(): List<ProcessInfo> {
        val process = ProcessBuilder("tasklist", "/fo", "csv", "/nh").redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        process.waitFor(10, TimeUnit.SECONDS)
        return lines.mapNotNull { line ->
            // "name.exe","1234","Console","1","12,345 K"
            val fields = Regex("\"([^\"]*)\"").findAll(line).map { it.groupValues[1] }.toList()
            val pid = fields.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            ProcessInfo(pid, fields[0], ProcessHandle.of(pid).flatMap { it.info().command() }.orElse(null))
        }
    }
}
