/*
 * Saves each adapter's original DNS servers per address family to a JSON file, points IPv4 at one
 * address and clears IPv6, and later puts the originals back. capture and restore are synchronized
 * and run inside the backend's recovery lock. Each one reads the list through load and writes it
 * back through save. Every entry keeps the original servers, plus the override it applied in
 * capturedServers, which restore compares against the adapter's current servers.
 */
package llc.itdev.incy.platform

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class DnsBackupStore(
    private val file: File,
    private val backend: DnsAdapterBackend,
    private val warn: (String) -> Unit = {},
) {
    // encodeDefaults writes defaulted fields such as the snapshot version, which load requires to
    // be 2.
    private val json = Json { encodeDefaults = true }

    @Synchronized
    fun capture(guids: List<String>, dnsIp: String) {
        backend.withRecoveryLock {
            val states = load().toMutableList()
            val captured = guids.distinct().mapNotNull { guid ->
                requireGuid(guid)
                // An adapter whose IPv4 servers cannot be read is skipped, IPv6 included.
                val ipv4Servers = backend.read(guid, "ipv4") ?: return@mapNotNull null
                listOf("ipv4", "ipv6").mapNotNull { family ->
                    val previous = states.find { it.guid.equals(guid, true) && it.family == family }
                    val currentServers = if (family == "ipv4") ipv4Servers
                        else backend.read(guid, family)
                    if (currentServers == null) return@mapNotNull null
                    // Keep the earlier snapshot unless the adapter's DNS was changed by someone else
                    // since it was captured, so INCY's own override never becomes the restore target.
                    val base = previous.takeUnless {
                        previous?.capturedServers != null &&
                            currentServers != previous.capturedServers &&
                            currentServers != previous.servers &&
                            !isPartialRestore(currentServers, previous.servers)
                    } ?: AdapterDnsState(guid, family, currentServers)
                    base.copy(capturedServers = if (family == "ipv4") listOf(dnsIp) else emptyList())
                        .also { state ->
                            validate(state)
                            previous?.let(states::remove)
                            states.add(state)
                        }
                }
            }.flatten()
            // When no adapter could be read, the file and the recovery state are left as they
            // were.
            if (captured.isEmpty()) return@withRecoveryLock
            save(states)
            // The list is saved and recovery is armed before any adapter changes. If applying
            // fails, restore rolls back and the error is rethrown.
            backend.armRecovery(states, dnsIp)
            try {
                captured.forEach { state ->
                    val index = checkNotNull(backend.indexOf(state.guid)) { "DNS adapter is unavailable: ${state.guid}" }
                    backend.apply(index, state.family, if (state.family == "ipv4") listOf(dnsIp) else emptyList())
                }
            } catch (e: Exception) {
                restore()
                throw e
            }
        }
    }

    @Synchronized
    fun restore(): Boolean = backend.withRecoveryLock {
        val states = load()
        if (states.isEmpty()) {
            backend.disarmRecovery()
            return@withRecoveryLock false
        }
        val remaining = states.mapNotNull { state ->
            try {
                val index = checkNotNull(backend.indexOf(state.guid)) { "adapter is unavailable" }
                val current = checkNotNull(backend.read(state.guid, state.family)) {
                    "address family is unavailable"
                }
                // Servers are reapplied only when they differ from the original and either no
                // override was recorded, the override is still in place, or a prefix of the
                // original remains. DNS that someone else changed is left as it is, but its entry
                // is still dropped.
                if (current != state.servers && (state.capturedServers == null ||
                        current == state.capturedServers || isPartialRestore(current, state.servers))) {
                    backend.apply(index, state.family, state.servers)
                }
                null
            } catch (e: Exception) {
                warn("DNS restore pending for ${state.guid}/${state.family}: ${e.message}")
                state
            }
        }
        if (remaining.isEmpty()) backend.disarmRecovery()
        save(remaining)
        remaining.size < states.size
    }

    private fun load(): List<AdapterDnsState> {
        if (!file.exists()) return emptyList()
        val text = file.readText()
        // A file holding only comma-separated numbers stops here with manual-recovery instructions
        // instead of reaching the JSON decoder.
        check(!text.trim().matches(Regex("[0-9]+(?:\\s*,\\s*[0-9]+)*"))) { "Legacy DNS backup contains no original addresses. Restore adapter DNS manually and remove ${file.name}." }
        val snapshot = json.decodeFromString<DnsSnapshot>(text)
        check(snapshot.version == 2) { "Unsupported DNS backup version" }
        snapshot.adapters.forEach(::validate)
        return snapshot.adapters
    }

    private fun save(states: List<AdapterDnsState>) {
        if (states.isEmpty()) { Files.deleteIfExists(file.toPath()); return }
        file.parentFile.mkdirs()
        // The temp file sits next to the target so the atomic move stays on one file system. After
        // a successful move, the finally block finds nothing to delete.
        val temp = Files.createTempFile(file.parentFile.toPath(), "dns-snapshot-", ".tmp")
        try {
            FileOutputStream(temp.toFile()).use {
                it.write(json.encodeToString(DnsSnapshot(adapters = states)).toByteArray())
                it.fd.sync()
            }
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }

    private fun requireGuid(guid: String) {
        require(Regex("""\{[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}}""")
            .matches(guid)) { "Invalid DNS adapter GUID" }
    }

    // A non-empty, strictly shorter prefix is required: [A] against [A, B] is true, but [A, B]
    // against [A, B] is false.
    private fun isPartialRestore(current: List<String>, original: List<String>) =
        current.isNotEmpty() && current.size < original.size && original.take(current.size) == current

    private fun isAddress(value: String) = value.isNotBlank() && value.matches(Regex("[0-9a-fA-F:.%]+"))

    private fun validate(state: AdapterDnsState) {
        requireGuid(state.guid)
        require(state.family == "ipv4" || state.family == "ipv6")
        require(state.servers.all(::isAddress)) { "Invalid DNS server address in backup" }
        state.capturedServers?.let { require(it.all(::isAddress)) { "Invalid captured DNS address in backup" } }
    }
}
