/*
 * Checks how firewall requests for the TUN worker are framed and how its one-character startup
 * status codes map to messages.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class WindowsTunWorkerTest {
    @Test
    fun `a firewall request is the magic, a big-endian length and the newline-joined arguments`() {
        // The frame leaves out the leading netsh and joins the rest with newlines. Nothing after
        // program= is carried in the body.
        val frame = WindowsTunWorker.firewallRequest(
            listOf("netsh", "advfirewall", "firewall", "add", "rule", "program=C:\\Program Files\\INCY\\incy.exe"),
        )
        val body = "advfirewall\nfirewall\nadd\nrule\nprogram=".toByteArray()
        val magic = WindowsTunWorker.FIREWALL_MAGIC.toByteArray()
        // The body here is under 256 bytes, so the high length byte is 0.
        assertContentEquals(magic + byteArrayOf(0, body.size.toByte()) + body, frame)

        val long = WindowsTunWorker.firewallRequest(listOf("netsh", "x".repeat(300)))
        // A 300-byte body is 0x012C in length, so the two bytes after the magic are 1 and 0x2C,
        // high byte first.
        assertEquals(listOf(1, 0x2C), listOf(long[magic.size].toInt(), long[magic.size + 1].toInt()))
    }

    @Test
    fun `a firewall request must be netsh, non-empty and at most 1024 bytes`() {
        assertFailsWith<IllegalArgumentException> { WindowsTunWorker.firewallRequest(listOf("cmd", "/c", "x")) }
        assertFailsWith<IllegalArgumentException> { WindowsTunWorker.firewallRequest(listOf("netsh")) }
        // Subtracting 18 (the magic plus two length bytes) leaves just the body, so a 1024-byte
        // body is the largest accepted.
        assertEquals(1024, WindowsTunWorker.firewallRequest(listOf("netsh", "x".repeat(1024))).size - 18)
        assertFailsWith<IllegalArgumentException> { WindowsTunWorker.firewallRequest(listOf("netsh", "x".repeat(1025))) }
    }

    @Test
    fun `startup status R is success and every other code has its message`() {
        assertNull(WindowsTunWorker.startupError('R'))
        // Every listed code has a message, and the set size shows that no two codes share one.
        val messages = "WLABCD?".map { assertNotNull(WindowsTunWorker.startupError(it)) }
        assertEquals(messages.size, messages.toSet().size)
    }
}
