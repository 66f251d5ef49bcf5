/*
 * Checks two platform helpers. It finds the JVM running the tests through the default process
 * lister, and it reads the inbounds ConfigPreparer leaves in a TUN configuration.
 */
package llc.itdev.incy.platform

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProcessAndConfigTest {
    @Test
    fun `the default lister finds this test's own process`() {
        val self = ProcessHandle.current()
        // single fails unless the current pid appears exactly once. The reported path must equal
        // the command that ProcessHandle gives.
        val info = DefaultProcessLister().getRunningProcesses().single { it.pid == self.pid() }
        assertEquals(self.info().command().get(), info.path)
        assertTrue(info.name.startsWith("java"))
    }

    @Test
    fun `the TUN config has one tun inbound in place of the local proxy inbounds`() {
        val config = """
            {"inbounds":[{"tag":"api","protocol":"dokodemo-door","port":1},
              {"tag":"http-in","protocol":"http","listen":"127.0.0.1","port":10808},
              {"tag":"socks-in","protocol":"socks","port":10809}],
             "outbounds":[{"tag":"proxy","protocol":"vless"}]}
        """
        val prepared = ConfigPreparer.prepare(config)
        val inbounds = prepared.getValue("inbounds").jsonArray.map { it.jsonObject.getValue("protocol").jsonPrimitive.content }
        // The http and socks inbounds are dropped, the dokodemo-door one keeps its place, and a
        // tun inbound is appended after it. Outbounds pass through unchanged.
        assertEquals(listOf("dokodemo-door", "tun"), inbounds)
        assertEquals("proxy", prepared.getValue("outbounds").jsonArray[0].jsonObject.getValue("tag").jsonPrimitive.content)
    }
}
