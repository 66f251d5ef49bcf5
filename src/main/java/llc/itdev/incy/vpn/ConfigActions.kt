package llc.itdev.incy.vpn

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyStatus
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.service.EndpointDnsResolver
import llc.itdev.incy.service.Logger
import llc.itdev.incy.service.TunnelService
import llc.itdev.incy.util.ConfigMapper
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/** What the UI, the tray, deep links and the CLI do with configs: list, import, select, connect, ping. */
class ConfigActions(val repository: ConfigRepository, private val preferences: PreferencesManager) {
    /** One config's latency through the repository's probe service. */
    inner class Latency {
        /**
         * [sni] is the name PingAllTask mapped the config's [VLESSConfig.sni] to; when it differs from that it is
         * the original host of an allocated address, and the probe dials that instead. Null on failure.
         */
        suspend fun probe(config: VLESSConfig, mode: String, timeoutMs: Int, proxyMirrors: String?, sni: String? = null): Int? {
            val original = if (sni != null && sni != config.sni()) sni else config.address
            return repository.probeService.measureLatency(config, mode, timeoutMs, proxyMirrors.orEmpty(), original).takeIf { it >= 0 }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val selected = MutableStateFlow<VLESSConfig?>(null)
    private val shortcutStyle = preferences.shortcutStyleFlow().stateIn(scope, SharingStarted.Eagerly, "CTRL")

    val configs: StateFlow<List<VLESSConfig>> = repository.configs
    val latency = Latency()
    val busy = MutableStateFlow(false)
    /** The config whose details are shown, or null. */
    val details = MutableStateFlow<VLESSConfig?>(null)

    init {
        scope.launch { prepare() }
    }

    fun selectedConfig(): StateFlow<VLESSConfig?> = selected.asStateFlow()

    /** Loads the stored configs and the last selection, once. */
    suspend fun prepare() {
        repository.load()
        if (selected.value == null) selected.value = lastConfig()
    }

    suspend fun lastConfig(): VLESSConfig? {
        val id = preferences.lastConfigIdFlow().first() ?: return null
        return repository.load().firstOrNull { it.id == id }
    }

    fun onSelectConfig(config: VLESSConfig) {
        selected.value = config
        scope.launch {
            preferences.setLastConfigId(config.id)
            preferences.setServerName(config.name())
        }
    }

    fun onDeleteConfig(config: VLESSConfig) = deleteConfigs(setOf(config.id))

    fun deleteConfigs(ids: Set<String>) {
        repository.remove(ids)
        if (selected.value?.id in ids) selected.value = null
    }

    /** Stores the configs of a pasted block, deep link or CLI argument; returns those parsed. */
    fun importLinks(text: String): List<VLESSConfig> {
        val parsed = VLESSConfig.parseList(text)
        repository.add(parsed)
        Logger.info("Configs", "Imported ${parsed.size} config(s)")
        return parsed
    }

    /** Stores the config links the clipboard holds; returns those parsed. */
    fun importFromClipboard(): List<VLESSConfig> = importLinks(
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrDefault(""),
    )

    fun showDetails(config: VLESSConfig) {
        details.value = config
    }

    /** Selects the config, waits for any connect or disconnect under way, then connects. */
    fun apply(config: VLESSConfig) {
        scope.launch {
            onSelectConfig(config)
            AwaitTransitionRef(TunnelService)()
            connectNow(config)
        }
    }

    /** Makes the config the selected one and connects to it. */
    fun connect(config: VLESSConfig) {
        onSelectConfig(config)
        scope.launch { connectNow(config) }
    }

    fun disconnect() = TunnelService.shutdown()

    /** Ends a connect that is under way. */
    fun cancel() {
        TunnelService.connection?.let { CancelRef(it)() }
    }

    private suspend fun connectNow(config: VLESSConfig) {
        try {
            val (host, mode, status) = ResolveBlock(this, config).run()
            ConnectRef(TunnelService)(
                config, config.name(), mode, status == ProxyStatus.AS_GIVEN, host, null, GeoAssets.getGeoAssetsPath(),
                config.sni(), true, false, preferences.bypassAppsFlow().first().toList(), emptyList(), config.name(), true,
            )
        } catch (e: Exception) {
            Logger.error("Configs", "Cannot connect to ${config.name()}: ${e.message}")
            TunnelService.lastError.value = e.message
            TunnelService.tunnelState.value = ConnectionState.ERROR
        }
    }

    /**
     * The address to dial, the tunnel mode and how the address was found. With dynamic DNS on, the
     * host is looked up (keeping the last address while it still answers) and an allocated address
     * is recorded against its host.
     */
    suspend fun resolveFull(config: VLESSConfig): Triple<String, TunnelMode, ProxyStatus> {
        val mode = preferences.tunnelModeFlow().first()
        val resolved = EndpointDnsResolver.resolveHost(config.address, config.resolvedAddress, preferences.dynamicDnsFlow().first())
        val address = resolved.address ?: return Triple(config.address, mode, ProxyStatus.AS_GIVEN)
        ConfigMapper.record(address, config.address)
        if (address != config.resolvedAddress) repository.update(config.copy(resolvedAddress = address))
        return Triple(address, mode, if (resolved.changed) ProxyStatus.CHANGED else ProxyStatus.RESOLVED)
    }

    /** Tests every config's latency with the stored settings; results by config id. */
    suspend fun ping(): Map<String, Int> {
        busy.value = true
        repository.isTesting.value = true
        try {
            return ProxyPingCoroutine(repository, repository.load()).run()
        } finally {
            busy.value = false
        }
    }

    /** The row's speed icon: one config's latency, shown with the others. */
    fun testLatency(config: VLESSConfig) {
        scope.launch {
            repository.mutex.withLock { repository.testingConfigIds.value += config.id }
            try {
                val ms = LatencyTestLambda(
                    repository, config, repository.settings.pingMode.first(),
                    repository.settings.pingTimeoutSeconds.first() * 1000, repository.settings.proxyMirrors.first(),
                )()
                repository.pingResultRepository.saveLatencies(listOf(config.id to ms))
            } finally {
                repository.mutex.withLock { repository.testingConfigIds.value -= config.id }
            }
        }
    }

    /** Shortcuts with the stored style's modifier: V imports links from the clipboard, R pings, Delete removes the selected config. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val modifier = if (shortcutStyle.value == "CMD") event.isMetaPressed else event.isCtrlPressed
        if (!modifier) return false
        return when (event.key) {
            // Plain text that holds no config link is left to the focused field's own paste.
            Key.V -> importFromClipboard().isNotEmpty()
            Key.R -> {
                scope.launch { ping() }
                true
            }
            Key.Delete -> selected.value?.let { onDeleteConfig(it) } != null
            else -> false
        }
    }
}

/** A config whose test failed is reported as `name to -1`. */
internal fun pingAllErrorHandler(owner: ConfigActions): (VLESSConfig, Throwable) -> Pair<String, Int> = { config, error ->
    Logger.warn("Ping", "${config.name()}: ${error.message}")
    config.name() to -1
}

/** Clears the testing marks of [configs]. */
internal suspend fun pingAllCleanup(owner: ConfigActions, configs: List<VLESSConfig>) {
    owner.repository.mutex.withLock {
        owner.repository.testingConfigIds.value -= configs.map { it.id }.toSet()
    }
}
