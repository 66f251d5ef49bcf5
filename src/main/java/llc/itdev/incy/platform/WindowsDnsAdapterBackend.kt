package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.IPHlpAPI
import com.sun.jna.platform.win32.WinReg
import llc.itdev.incy.service.Logger
import java.io.File
import java.net.NetworkInterface
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Adapter DNS on Windows: servers are read from the TCP/IP registry keys and written with netsh;
 * while captured, one HKLM RunOnce entry per adapter and family puts the saved servers back at the
 * next sign-in, in case INCY exits without restoring them.
 */
class WindowsDnsAdapterBackend : DnsAdapterBackend {
    private val lock = ReentrantLock()

    override fun <T> withRecoveryLock(block: () -> T): T = lock.withLock {
        // A file lock keeps another INCY process out; a nested call (capture's rollback) reuses it.
        if (lock.holdCount > 1) return block()
        GeoAssets.configDir.mkdirs()
        val path = File(GeoAssets.configDir, "dns-backup.lock").toPath()
        FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use { block() }
        }
    }

    override fun read(guid: String, family: String): List<String>? {
        val key = "SYSTEM\\CurrentControlSet\\Services\\${if (family == "ipv4") "Tcpip" else "Tcpip6"}" +
            "\\Parameters\\Interfaces\\$guid"
        if (!Advapi32Util.registryKeyExists(MACHINE, key)) return null
        if (!Advapi32Util.registryValueExists(MACHINE, key, "NameServer")) return emptyList()
        return Advapi32Util.registryGetStringValue(MACHINE, key, "NameServer").split(',', ' ').filter(String::isNotBlank)
    }

    override fun indexOf(guid: String): Int? = adapters().firstOrNull { it.guid.equals(guid, true) }?.index

    override fun apply(index: Int, family: String, servers: List<String>) {
        commands(index, family, servers).forEach { command ->
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) {
                "netsh could not set $family DNS on adapter $index: ${output.trim()}"
            }
        }
    }

    override fun armRecovery(states: List<AdapterDnsState>, dnsIp: String) {
        disarmRecovery()
        states.forEach { state ->
            val index = indexOf(state.guid) ?: return@forEach
            // The addresses were validated by DnsBackupStore, so the line holds no shell syntax.
            val line = "cmd.exe /c " + commands(index, state.family, state.servers).joinToString(" & ") { it.joinToString(" ") }
            Advapi32Util.registrySetStringValue(MACHINE, RUN_ONCE, "$RECOVERY ${state.guid} ${state.family}", line)
        }
    }

    override fun disarmRecovery() {
        Advapi32Util.registryGetValues(MACHINE, RUN_ONCE).keys.filter { it.startsWith(RECOVERY) }
            .forEach { Advapi32Util.registryDeleteValue(MACHINE, RUN_ONCE, it) }
    }

    /** netsh command lines that set [servers] (the first as primary), or DHCP for none. */
    private fun commands(index: Int, family: String, servers: List<String>): List<List<String>> {
        val base = listOf("netsh", "interface", family)
        if (servers.isEmpty()) return listOf(base + listOf("set", "dnsservers", "name=$index", "source=dhcp"))
        return servers.mapIndexed { position, server ->
            if (position == 0) base + listOf("set", "dnsservers", "name=$index", "static", server, "primary", "validate=no")
            else base + listOf("add", "dnsservers", "name=$index", server, "index=${position + 1}", "validate=no")
        }
    }

    private data class Adapter(val guid: String, val index: Int, val active: Boolean)

    /** Java's interfaces carry the interface index; GetIfEntry2 maps each to its adapter GUID. */
    private fun adapters(): List<Adapter> = NetworkInterface.networkInterfaces().toList().mapNotNull { nic ->
        val row = IPHlpAPI.MIB_IF_ROW2().apply { InterfaceIndex = nic.index }
        if (IPHlpAPI.INSTANCE.GetIfEntry2(row) != 0) return@mapNotNull null
        // OperStatus 1 is IfOperStatusUp.
        val active = nic.isUp && !nic.isLoopback && row.OperStatus == 1 && nic.inetAddresses.hasMoreElements()
        Adapter(row.InterfaceGuid.toGuidString(), nic.index, active)
    }

    companion object {
        private val MACHINE = WinReg.HKEY_LOCAL_MACHINE
        private const val RUN_ONCE = "Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce"
        private const val RECOVERY = "INCY DNS"

        val store: DnsBackupStore by lazy {
            DnsBackupStore(File(GeoAssets.configDir, "dns-backup.json"), WindowsDnsAdapterBackend()) { Logger.warn("Dns", it) }
        }

        /** The GUIDs of the adapters that are up and carry addresses: those whose DNS is captured. */
        fun activeAdapterGuids(): List<String> = WindowsDnsAdapterBackend().adapters().filter { it.active }.map { it.guid }
    }
}
