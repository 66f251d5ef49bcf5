/*
 * Runs ps once and turns each output line into a ProcessInfo, skipping lines whose first token is
 * not a number.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/** Processes from ps; macOS gives each one's executable path as its command. */
class MacProcessLister : ProcessLister {
    override fun getRunningProcesses(): List<ProcessInfo> {
        val process = ProcessBuilder("ps", "-axo", "pid=,comm=").redirectErrorStream(true).start()
        val lines = process.inputStream.bufferedReader().readLines()
        process.waitFor(10, TimeUnit.SECONDS)
        return lines.mapNotNull { line ->
            val pid = line.trim().substringBefore(' ').toLongOrNull() ?: return@mapNotNull null
            val command = line.trim().substringAfter(' ').trim()
            // A command like "/usr/bin/login" gives the name "login" and keeps that path; a
            // command without a leading slash keeps no path.
            ProcessInfo(pid, command.substringAfterLast('/'), command.takeIf { it.startsWith("/") })
        }
    }
}
