/*
 * Runs /sbin/route once per call to current() and reads the gateway and interface lines from its
 * output; a non-Mac system, a missing field or any exception gives null.
 */
package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/** The default route on macOS (gateway and interface); null elsewhere or when none is found. */
data class MacPhysicalRoute(val gateway: String, val interfaceName: String) {
    companion object {
        fun current(): MacPhysicalRoute? {
            if (!Platform.isMac()) return null
            return runCatching {
                val process = ProcessBuilder("/sbin/route", "-n", "get", "default").redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                process.waitFor(5, TimeUnit.SECONDS)
                fun field(name: String) = Regex("""^\s*$name:\s*(\S+)""", RegexOption.MULTILINE).find(output)?.groupValues?.get(1)
                val gateway = field("gateway") ?: return null
                MacPhysicalRoute(gateway, field("interface") ?: return null)
            }.getOrNull()
        }
    }
}
