/*
 * Tests subscription refresh, the subscription URL checks and the purge of stale configs over
 * ConfigRepository and SubscriptionRepository writing real store files. clearStores runs before
 * each test so configs.json and subscriptions.json from earlier tests do not leak in.
 */
package llc.itdev.incy.data.repository

import android.content.Context
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.clearStores
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.localHttpServer
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel
import llc.itdev.incy.vpn.ConfigRepository
import llc.itdev.incy.vpn.ConfigSync
import llc.itdev.incy.vpn.ConfigSync.SyncResult
import java.util.Base64
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SubscriptionTest {
    @BeforeTest
    fun clean() = clearStores()

    private fun links(vararg names: String) =
        Base64.getEncoder().encodeToString(names.joinToString("\n") { "vless://id-$it@$it.example:443#$it" }.toByteArray())

    @Test
    fun `refresh reports updated, then up to date, then the error of a stopped server`() = runBlocking {
        // The server lambda reads this var on each request, so reassigning it changes what the
        // next refresh receives.
        var body = links("a", "b", "c")
        val server = localHttpServer { body }
        val configs = ConfigRepository(PreferencesManager(Context()))
        val subscriptions = SubscriptionRepository(configs)
        val sync = ConfigSync(configs, subscriptions)
        val sub = subscriptions.add("http://127.0.0.1:${server.address.port}/list")
        assertEquals(SyncResult.UPDATED, sync.refreshNow(sub))
        assertEquals(listOf("a", "b", "c"), configs.configs.value.map { it.name() })
        body = links("a", "d")
        // a and d replace a, b and c, so b and c are dropped.
        assertEquals(SyncResult.UPDATED, sync.refreshNow(sub))
        assertEquals(listOf("a", "d"), configs.configs.value.map { it.name() })
        // The same body again changes nothing.
        assertEquals(SyncResult.UP_TO_DATE, sync.refreshNow(sub))
        server.stop(0)
        // A stopped server gives ERROR and leaves the stored list as it was.
        assertEquals(SyncResult.ERROR, sync.refreshNow(sub))
        assertEquals(listOf("a", "d"), configs.configs.value.map { it.name() })
    }

    @Test
    fun `a URL that is not http or does not parse is refused with its reason and nothing is added`() {
        val configs = ConfigRepository(PreferencesManager(Context()))
        val subscriptions = SubscriptionRepository(configs)
        val viewModel = SubscriptionsViewModel(subscriptions, ConfigSync(configs, subscriptions))
        assertFalse(viewModel.add("ftp://host/sub"))
        assertFalse(viewModel.add("http://bad host/sub"))
        // The message is the one java.net.URI gives for the space in the host.
        assertTrue(viewModel.error.value!!.startsWith("Illegal character in authority"))
        assertEquals(emptyList(), subscriptions.subscriptions.value)
    }

    @Test
    fun `purgeStale drops the configs of a deleted subscription and keeps hand-added ones`() = runBlocking {
        val configs = ConfigRepository(PreferencesManager(Context()))
        val subscriptions = SubscriptionRepository(configs)
        val kept = subscriptions.add("https://kept.example/s")
        val gone = subscriptions.add("https://gone.example/s")
        // The first config has no subscription id, as if added by hand; the others carry the id of
        // kept or gone.
        configs.add(VLESSConfig.parseList("vless://x@one.example:1#own"))
        configs.add(VLESSConfig.parseList("vless://x@two.example:1#kept", kept.id))
        configs.add(VLESSConfig.parseList("vless://x@three.example:1#gone", gone.id))
        subscriptions.delete(gone.id)
        subscriptions.purgeStale()
        // Only the config of the deleted subscription is gone, and the rest keep their order.
        assertEquals(listOf("own", "kept"), configs.configs.value.map { it.name() })
    }
}
