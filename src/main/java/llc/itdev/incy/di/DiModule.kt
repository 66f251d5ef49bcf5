/*
 * Builds the Koin module. Every binding is a single, created on its first resolution and shared
 * afterwards, and each get() inside is resolved by the constructor's parameter type.
 */
package llc.itdev.incy.di

import android.content.Context
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.repository.GeoDownloader
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.data.repository.SubscriptionSource
import llc.itdev.incy.data.storage.StorageInit
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.RouteBootstrap
import llc.itdev.incy.ui.viewmodel.AppHost
import llc.itdev.incy.ui.viewmodel.LogsViewModel
import llc.itdev.incy.ui.viewmodel.RoutingViewModel
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import llc.itdev.incy.ui.viewmodel.StatsViewModel
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigRepository
import llc.itdev.incy.vpn.ConfigSync
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

object DiModule {
    /** Every single that Main, the CLI and the screens resolve. */
    fun create(): Module = module {
        // A Context built directly, for singles that ask for one, such as PreferencesManager.
        single { Context() }
        single { PreferencesManager(get()) }
        // StorageInit works in its constructor, so its files are checked only once something
        // resolves this single.
        single { StorageInit() }
        single { ConfigRepository(get()) }
        single { ConfigActions(get(), get()) }
        // bind lets the same instance also answer requests for SubscriptionSource, so both share
        // one list.
        single { SubscriptionRepository(get()) } bind SubscriptionSource::class
        single { ConfigSync(get(), get()) }
        single { GeoDownloader(get()) }
        single { DeepLinkHandler(get(), get()) }
        single { RouteBootstrap() }
        single { AppHost() }
        single { SettingsViewModel(get()) }
        single { StatsViewModel() }
        single { LogsViewModel() }
        single { RoutingViewModel(get(), get()) }
        single { SubscriptionsViewModel(get(), get()) }
        single { SyncViewModel() }
    }
}
