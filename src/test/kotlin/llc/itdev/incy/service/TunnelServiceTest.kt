/*
 * Starts the real TunnelService in proxy mode on free loopback ports against a local HTTP server.
 * It checks connection state, traffic counting, shutdown, a port conflict and the address family
 * warning, and also covers ChangeTracker and server address resolution. TunnelService is a shared
 * object whose state flows carry over between tests, so each test waits for a settled state and
 * tearDown shuts the service down.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.freePort
import llc.itdev.incy.localHttpServer
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TunnelServiceTest {
    /**
     * The config gives the protocol and SNI. connect passes the host and port separately, so tests
     * can swap the host.
     */
    private val config = VLESSConfig.parse("vless://id@192.0.2.10:443?sni=edge.example#Edge")!!

    /**
     * The port becomes the local proxy's listening port, passed as text. Only it and the host
     * change between tests.
     */
    private fun connect(port: Int, host: String = config.address) =
        TunnelService.connect(config, null, TunnelMode.PROXY, true, host, port.toString(), null, config.sni(), false, false, emptyList(), emptyList(), "Edge", true)

    /**
     * Waits up to ten seconds for the first state in the given set and returns it, so the caller
     * sees which one was reached.
     */
    private fun awaitState(vararg states: ConnectionState) = runBlocking {
        withTimeout(10_000) { TunnelService.state.first { it in states } }
    }

    @AfterTest
    fun tearDown() = TunnelService.shutdown()

    @Test
    fun `connect serves the local proxy, counts traffic, and disconnect closes it`() {
        val server = localHttpServer { "x".repeat(4096) }
        val port = freePort()
        try {
            connect(port)
            assertEquals(ConnectionState.CONNECTED, awaitState(ConnectionState.CONNECTED, ConnectionState.ERROR))
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            val url = URI("http://127.0.0.1:${server.address.port}/").toURL()
            // The 4096-byte body arrives through the local HTTP proxy intact.
            assertEquals(4096, (url.openConnection(proxy)).getInputStream().use { it.readBytes() }.size)
            runBlocking {
                // The sampler turns the engine's totals into per-second speeds and totals.
                val stats = withTimeout(5_000) { TunnelService.trafficState.first { it.totalDown >= 4096 } }
                // Request bytes also went out, so the upload total is above zero.
                assertTrue(stats.totalUp > 0)
            }
            TunnelService.shutdown()
            // shutdown has set DISCONNECTED by the time it returns, with no waiting.
            assertEquals(ConnectionState.DISCONNECTED, TunnelService.state.value)
            // No listener is left on the port, so connecting is refused.
            assertFailsWith<ConnectException> { Socket(InetAddress.getLoopbackAddress(), port).close() }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a taken inbound port ends in ERROR with the reason`() {
        // Holds a bound loopback port while connecting to it, so the inbound cannot bind and the
        // service ends in ERROR with lastError set.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { taken ->
            connect(taken.localPort)
            assertEquals(ConnectionState.ERROR, awaitState(ConnectionState.CONNECTED, ConnectionState.ERROR))
            assertNotNull(TunnelService.lastError.value)
        }
    }

    @Test
    fun `addressFamilyIssue names an address whose family is off`() {
        connect(freePort())
        awaitState(ConnectionState.CONNECTED, ConnectionState.ERROR)
        // With an IPv4 literal as host, only disallowing IPv4 gives a message, and that message
        // names the address.
        assertNull(TunnelService.addressFamilyIssue(ipv4Allowed = true, ipv6Allowed = false))
        assertTrue(TunnelService.addressFamilyIssue(ipv4Allowed = false, ipv6Allowed = true)!!.contains("192.0.2.10"))
        // An IPv6 literal with IPv6 disallowed gives a message naming the family.
        connect(freePort(), host = "2001:db8::7")
        awaitState(ConnectionState.CONNECTED, ConnectionState.ERROR)
        assertTrue(TunnelService.addressFamilyIssue(ipv4Allowed = true, ipv6Allowed = false)!!.contains("IPv6"))
        connect(freePort(), host = "edge.example")
        awaitState(ConnectionState.CONNECTED, ConnectionState.ERROR)
        // A hostname has no fixed family, so nothing is reported even with both families off.
        assertNull(TunnelService.addressFamilyIssue(ipv4Allowed = false, ipv6Allowed = false))
    }

    @Test
    fun `change tracker reports changes, not the first value or repeats`() {
        val tracker = ChangeTracker<String>()
        // The first value is only recorded. A repeat gives false and a different value gives true.
        assertEquals(false, tracker.update("a"))
        assertEquals(false, tracker.update("a"))
        assertEquals(true, tracker.update("b"))
        val routes = ChangeTracker<String>()
        // detectChange returns the new value only the first time it differs from the second
        // argument. A repeat, or a null value, returns null.
        assertNull(routes.detectChange("gw1", "gw1"))
        assertEquals("gw2", routes.detectChange("gw2", "gw1"))
        assertNull(routes.detectChange("gw2", "gw1"))
        assertNull(routes.detectChange(null, "gw1"))
    }

    @Test
    fun `resolve keeps the preferred address while the lookup still returns it`() {
        val v6 = InetAddress.getByName("2001:db8::1")
        val a = InetAddress.getByName("192.0.2.1")
        val b = InetAddress.getByName("192.0.2.2")
        // A preferred address that the lookup still returns is kept, and the flag stays false.
        assertEquals(ServerEndpoint.Resolved("h", "192.0.2.2", false), ServerEndpoint.resolve("h", "192.0.2.2") { listOf(a, b) })
        // A preferred address missing from the lookup is replaced by the first IPv4 result,
        // skipping the IPv6 one before it, and the flag turns true.
        assertEquals(ServerEndpoint.Resolved("h", "192.0.2.1", true), ServerEndpoint.resolve("h", "192.0.2.9") { listOf(v6, a, b) })
        // With no preferred address, the first IPv4 result wins and the flag stays false, since
        // nothing was replaced.
        assertEquals(ServerEndpoint.Resolved("h", "192.0.2.1", false), ServerEndpoint.resolve("h", null) { listOf(v6, a) })
        // When the lookup returns only IPv6, that address is used, in Java's uncompressed text
        // form.
        assertEquals("2001:db8:0:0:0:0:0:1", ServerEndpoint.resolve("h", null) { listOf(v6) }.address)
        // An empty lookup throws IllegalStateException.
        assertFailsWith<IllegalStateException> { ServerEndpoint.resolve("h", null) { emptyList() } }
        // With dynamicDns off, no lookup happens and the address stays null.
        assertEquals(ServerEndpoint.Resolved("h", null, false), EndpointDnsResolver.resolveHost("h", null, dynamicDns = false))
    }
}
