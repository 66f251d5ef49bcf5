/*
 * Checks that the Koin module from DiModule.create() can build each type in the list, and that
 * SubscriptionSource resolves to the same instance as SubscriptionRepository.
 */
package llc.itdev.incy.di

import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.GeoDownloader
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.data.repository.SubscriptionSource
import llc.itdev.incy.data.storage.StorageInit
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.RouteBootstrap
import llc.itdev.incy.ui.viewmodel.AppHost
import llc.itdev.incy.ui.viewmodel.LogsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.StatsViewModel
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import org.koin.dsl.koinApplication
import kotlin.test.Test
import kotlin.test.assertSame

class DiModuleTest {
    @Test
    fun `the module resolves every type Main asks for`() {
        // koinApplication builds a standalone Koin that is not registered globally, so nothing is
        // shared with other tests.
        val koin = koinApplication { modules(DiModule.create()) }.koin
        // get throws when a definition or one of its dependencies cannot be built, which fails the
        // test.
        listOf(
            AppHost::class, PreferencesManager::class, StorageInit::class, SubscriptionRepository::class, ConfigSync::class,
            RouteBootstrap::class, ConfigActions::class, DeepLinkHandler::class, GeoDownloader::class,
            SubscriptionsViewModel::class, SettingsViewModel::class, RoutingViewModel::class, StatsViewModel::class, LogsViewModel::class,
        ).forEach { koin.get<Any>(it) }
        // Passes only when one instance serves both types.
        assertSame(koin.get<SubscriptionRepository>(), koin.get<SubscriptionSource>())
    }
}
