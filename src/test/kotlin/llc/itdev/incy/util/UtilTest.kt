/*
 * Checks the small utilities: TaskRunner's ordering, concurrency bound and failure mapping,
 * ConfigMapper's allocated range and lookup, and ConfigFilter and ConfigSorter.
 */
package llc.itdev.incy.util

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.domain.model.VLESSConfig
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UtilTest {
    @Test
    fun `runAll keeps the input order, bounds concurrency and maps failures`() = runBlocking {
        // Counts the blocks in flight, and peak keeps the highest count seen.
        val running = AtomicInteger()
        val peak = AtomicInteger()
        // Each item waits (9 - n) * 5 ms, so item 1 waits 40 ms and item 8 waits 5 ms; later items
        // finish first, which shows that runAll orders results by input and not by completion.
        val results = TaskRunner.runAll(
            items = (1..8).toList(),
            maxConcurrency = 3,
            block = { n ->
                peak.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                delay((9 - n) * 5L)
                running.decrementAndGet()
                if (n == 5) error("boom")
                "ok$n"
            },
            errorProvider = { n, e -> "failed$n:${e.message}" },
        )
        // Item 5 throws after its counter is decremented, so only its slot holds errorProvider's
        // text.
        assertEquals((1..8).map { if (it == 5) "failed5:boom" else "ok$it" }, results)
        // With a limit of 3 and 8 items, more than three blocks must never overlap.
        assertTrue(peak.get() <= 3)
    }

    @Test
    fun `runParallel hands on every result as it arrives`() = runBlocking {
        val seen = mutableListOf<Int>()
        // With room for all three at once, onResult sees the values in finish order: 1 ms, then
        // 10, then 30.
        TaskRunner.runParallel(listOf(30, 1, 10), 3, { ms -> delay(ms.toLong()); ms }, { seen += it })
        assertEquals(listOf(1, 10, 30), seen)
    }

    @Test
    fun `only 198_18_0_0 slash 15 counts as allocated, and only recorded ones map back`() {
        assertTrue(ConfigMapper.isAllocatedAddress("198.18.0.1"))
        assertTrue(ConfigMapper.isAllocatedAddress("198.19.255.255"))
        assertFalse(ConfigMapper.isAllocatedAddress("198.20.0.1"))
        assertFalse(ConfigMapper.isAllocatedAddress("198.17.255.255"))
        assertFalse(ConfigMapper.isAllocatedAddress("example.com"))
        ConfigMapper.record("198.18.3.4", "real.example")
        ConfigMapper.record("8.8.4.4", "not.recorded")
        assertEquals(mapOf("198.18.3.4" to "real.example"), ConfigMapper.originalAddresses(listOf("198.18.3.4", "8.8.4.4", "198.18.9.9")))
    }

    @Test
    fun `filter ignores case over name and address, sort by key or keep`() {
        val configs = listOf(
            VLESSConfig.parse("vless://a@b.example:1#Zeta")!!,
            VLESSConfig.parse("trojan://a@a.example:1#alpha")!!,
            VLESSConfig.parse("ss://a@c.example:1#Mid")!!,
        )
        assertEquals(listOf("alpha"), ConfigFilter.filter(configs, "ALP").map { it.name() })
        assertEquals(listOf("Mid"), ConfigFilter.filter(configs, "C.EXAMPLE").map { it.name() })
        // A query that trims to empty returns the same list.
        assertEquals(configs, ConfigFilter.filter(configs, "  "))
        assertEquals(listOf("alpha", "Mid", "Zeta"), ConfigSorter.sort(configs, "name").map { it.name() })
        // Sorted by host, the order is a.example, b.example, c.example.
        assertEquals(listOf("alpha", "Zeta", "Mid"), ConfigSorter.sort(configs, "address").map { it.name() })
        assertEquals(listOf("Mid", "alpha", "Zeta"), ConfigSorter.sort(configs, "protocol").map { it.name() })
        // An unknown key returns the list unchanged.
        assertEquals(configs, ConfigSorter.sort(configs, "latency"))
    }
}
