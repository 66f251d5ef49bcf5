/*
 * Drives DnsBackupStore against an in-memory adapter backend and a temporary backup file. capture
 * saves each adapter's IPv4 and IPv6 servers, points the adapters at the tunnel DNS address,
 * writes the file and arms recovery. restore writes the saved servers back, and it deletes the
 * file and disarms only once no adapter is still pending. Each test reads the outcome from the
 * fake's dns map, the file's existence and the armed flag.
 */
package llc.itdev.incy.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DnsBackupStoreTest {
    private val a = "{11111111-2222-3333-4444-555555555555}"
    private val b = "{AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE}"
    private val dnsIp = "198.18.0.2"

    /**
     * The fake keys servers by GUID and family. apply maps an interface index back to its GUID and
     * throws IllegalStateException when the index equals failOn.
     */
    private class Backend : DnsAdapterBackend {
        val dns = mutableMapOf<Pair<String, String>, List<String>>()
        val indexes = mutableMapOf<String, Int>()
        var armed = false
        var failOn: Int? = null
        /**
         * Runs the block directly, with no locking.
         */
        override fun <T> withRecoveryLock(block: () -> T) = block()
        override fun read(guid: String, family: String) = dns[guid to family]
        override fun indexOf(guid: String) = indexes[guid]
        override fun apply(index: Int, family: String, servers: List<String>) {
            check(index != failOn) { "adapter $index failed" }
            dns[indexes.entries.first { it.value == index }.key to family] = servers
        }
        override fun armRecovery(states: List<AdapterDnsState>, dnsIp: String) { armed = true }
        override fun disarmRecovery() { armed = false }
    }

    /**
     * Each test runs on a fresh class instance, so every test starts in a new temporary folder
     * with no backup file.
     */
    private val file = File(Files.createTempDirectory("dns").toFile(), "dns-backup.json")
    private val backend = Backend().apply {
        dns[a to "ipv4"] = listOf("1.1.1.1", "8.8.8.8")
        dns[a to "ipv6"] = listOf("2606:4700::1111")
        dns[b to "ipv4"] = emptyList()
        indexes[a] = 7
        indexes[b] = 9
    }
    private val warnings = mutableListOf<String>()
    /**
     * The warning callback only collects messages, so a test can count them.
     */
    private val store = DnsBackupStore(file, backend) { warnings += it }

    @Test
    fun `capture points adapters at the tunnel and restore puts the originals back`() {
        // Listing a twice does not overwrite its snapshot with the tunnel value, since restore
        // still brings back the originals. IPv4 becomes the tunnel address alone, and a's IPv6
        // list is emptied.
        store.capture(listOf(a, b, a), dnsIp)
        assertEquals(listOf(dnsIp), backend.dns[a to "ipv4"])
        assertEquals(emptyList(), backend.dns[a to "ipv6"])
        assertEquals(listOf(dnsIp), backend.dns[b to "ipv4"])
        assertTrue(file.exists() && backend.armed)

        assertTrue(store.restore())
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), backend.dns[a to "ipv4"])
        assertEquals(listOf("2606:4700::1111"), backend.dns[a to "ipv6"])
        assertEquals(emptyList(), backend.dns[b to "ipv4"])
        assertFalse(file.exists() || backend.armed)
        assertFalse(store.restore(), "nothing left to restore")
    }

    @Test
    fun `a partial restore is completed, a change by someone else is left alone`() {
        store.capture(listOf(a, b), dnsIp)
        // Leaves a holding one of its own servers, as after an interrupted restore, and gives b a
        // server from outside its snapshot.
        backend.dns[a to "ipv4"] = listOf("1.1.1.1")
        backend.dns[b to "ipv4"] = listOf("9.9.9.9")
        // A second capture keeps the first snapshot for the partly restored adapter.
        store.capture(listOf(a), dnsIp)
        // Puts a back in the partly restored state before restoring.
        backend.dns[a to "ipv4"] = listOf("1.1.1.1")
        assertTrue(store.restore())
        // a is completed from its first snapshot. b's foreign value is kept. The file is deleted
        // because nothing is pending.
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), backend.dns[a to "ipv4"])
        assertEquals(listOf("9.9.9.9"), backend.dns[b to "ipv4"])
        assertFalse(file.exists())
    }

    @Test
    fun `an unavailable adapter stays pending and armed`() {
        store.capture(listOf(a, b), dnsIp)
        // With b's index gone, restore still returns true but keeps the file, stays armed and
        // warns once. When the index is back, a second restore finishes the job.
        backend.indexes.remove(b)
        assertTrue(store.restore())
        assertTrue(file.exists() && backend.armed)
        assertEquals(1, warnings.size)
        backend.indexes[b] = 9
        assertTrue(store.restore())
        assertFalse(file.exists() || backend.armed)
    }

    @Test
    fun `a failed apply rolls back the adapters already switched`() {
        // 9 is b's index, so a has already been switched when apply throws, and capture must
        // switch a back.
        backend.failOn = 9
        assertFailsWith<IllegalStateException> { store.capture(listOf(a, b), dnsIp) }
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), backend.dns[a to "ipv4"])
    }

    @Test
    fun `an invalid GUID or a legacy file changes nothing`() {
        // "eth0" is not a braced GUID, so the whole call is refused before any file is written.
        assertFailsWith<IllegalArgumentException> { store.capture(listOf(a, "eth0"), dnsIp) }
        assertFalse(file.exists())
        // A file in the legacy comma-separated form makes both restore and capture throw
        // IllegalStateException, leaving adapter settings as they were.
        file.writeText("12, 13")
        val error = assertFailsWith<IllegalStateException> { store.restore() }
        assertTrue(error.message!!.contains("Legacy"))
        assertFailsWith<IllegalStateException> { store.capture(listOf(a), dnsIp) }
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), backend.dns[a to "ipv4"])
    }
}
