/*
 * Runs the ping paths against local sockets and HTTP servers: tcp timing, proxy GET and HEAD
 * through the first mirror, cancellation, and PingAllTask's reporting by name. Every run must
 * leave no testing marks and isTesting false. Tests that change the ping mode or mirrors restore
 * them in finally, so a stored setting does not carry over to other tests.
 */
package llc.itdev.incy.vpn

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.freePort
import llc.itdev.incy.localHttpServer
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PingTest {
    private val preferences = PreferencesManager(Context())
    private val repository = ConfigRepository(preferences)
    /**
     * The actions object is the owner that PingAllTask and pingAllErrorHandler take.
     */
    private val actions = ConfigActions(repository, preferences)

    /**
     * Builds a vless link whose fragment becomes the config name.
     */
    private fun config(name: String, address: String, port: Int) = VLESSConfig.parse("vless://id@$address:$port#$name")!!

    @Test
    fun `tcp mode times open ports, fails closed ones, and skips allocated addresses`() = runBlocking {
        preferences.setPingMode("tcp")
        // A listening socket with a backlog accepts TCP connects without any accept call, so the
        // probe sees an open port.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { open ->
            val up = config("up", "127.0.0.1", open.localPort)
            // freePort closes its socket before returning, so nothing should be listening on that
            // port.
            val down = config("down", "127.0.0.1", freePort())
            val allocated = config("fake", "198.18.0.9", 443)
            val results = ProxyPingCoroutine(repository, listOf(up, down, allocated)).run()
            assertTrue(results.getValue(up.id) >= 0)
            assertEquals(-1, results[down.id])
            assertEquals(-1, results[allocated.id])
            // The same latencies must also be saved in the ping result store.
            assertEquals(results, repository.pingResultRepository.latencies.value.filterKeys { it in results })
            assertTrue(repository.testingConfigIds.value.isEmpty())
            assertEquals(false, repository.isTesting.value)
        }
    }

    @Test
    fun `a cancelled run clears its testing marks`() = runBlocking {
        // The mirror answers late, so the run is still probing when it is cancelled.
        val mirror = localHttpServer { Thread.sleep(1_500); "" }
        try {
            preferences.setPingMode("proxy_head")
            preferences.setProxyMirrors("http://127.0.0.1:${mirror.address.port}/")
            val slow = config("slow", "198.51.100.2", 443)
            val run = async { ProxyPingCoroutine(repository, listOf(slow)).run() }
            // Waiting until the config is marked proves the probe has started before the run is
            // cancelled.
            withTimeout(5_000) { repository.testingConfigIds.first { slow.id in it } }
            // cancelAndJoin returns only after the run has finished unwinding, so the next checks
            // see its cleanup.
            run.cancelAndJoin()
            assertTrue(repository.testingConfigIds.value.isEmpty())
            assertEquals(false, repository.isTesting.value)
        } finally {
            mirror.stop(0)
            preferences.setPingMode("tcp")
        }
    }

    @Test
    fun `proxy modes time a request of their method to the first mirror through the engine`() = runBlocking {
        val methods = mutableListOf<String>()
        // Records the method of every request the mirror receives.
        val mirror = localHttpServer { methods += it.requestMethod; "" }
        try {
            preferences.setPingMode("proxy_get")
            // The .invalid host can never resolve, so these probes succeed only if the first
            // mirror alone is used.
            preferences.setProxyMirrors("http://127.0.0.1:${mirror.address.port}/generate_204, http://unused.invalid/")
            val cfg = config("any", "198.51.100.1", 443)
            assertTrue(ProxyPingCoroutine(repository, listOf(cfg)).run().getValue(cfg.id) >= 0)
            preferences.setPingMode("proxy_head")
            assertTrue(ProxyPingCoroutine(repository, listOf(cfg)).run().getValue(cfg.id) >= 0)
            // One request per run, GET and then HEAD.
            assertEquals(listOf("GET", "HEAD"), methods)
            // A mirror on a closed port makes the probe fail, which reports -1.
            preferences.setProxyMirrors("http://127.0.0.1:${freePort()}/")
            assertEquals(-1, ProxyPingCoroutine(repository, listOf(cfg)).run().getValue(cfg.id))
        } finally {
            mirror.stop(0)
            preferences.setPingMode("tcp")
            preferences.setProxyMirrors("https://www.gstatic.com/generate_204")
        }
    }

    @Test
    fun `ping all reports by name, -1 for a failure, and clears the marks`() = runBlocking {
        val down = config("down", "127.0.0.1", freePort())
        // The config is marked by hand so the test can show that the task clears the mark.
        repository.testingConfigIds.value = setOf(down.id)
        assertEquals(listOf("down" to -1), PingAllTask("tcp", listOf(down), 2, actions, 500, null).run())
        assertTrue(repository.testingConfigIds.value.isEmpty())
        // The error handler also reports by config name with -1.
        assertEquals("down" to -1, pingAllErrorHandler(actions)(down, IllegalStateException("x")))
    }
}
