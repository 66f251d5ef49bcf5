/*
 * Runs one tunnel session at a time. connect and reconnect wrap their parameters in a Session and
 * hand it to start, which stops whatever runs, publishes CONNECTING and launches run on the IO
 * scope. run reads preferences, resolves the host, builds the engine JSON and, under the object's
 * lock, starts the engine or the Windows TUN worker, then launches the traffic monitor. shutdown,
 * Cancel and a newer connect all go through stopRunning, whose generation bump makes a run still
 * resolving give up; keep-alive events replay the stored session through ReconnectRef.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.MacPhysicalRoute
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.ProcessMemoryDiagnostics
import llc.itdev.incy.platform.WindowsDnsAdapterBackend
import llc.itdev.incy.platform.WindowsTunWorker
import llc.itdev.incy.vpn.ReconnectRef
import org.koin.core.context.GlobalContext

/**
 * The tunnel: builds the engine config from a connect's parameters, starts the engine (or, on
 * Windows in TUN mode, the TUN worker), and publishes the connection state and traffic while
 * connected. CONNECTING leads to CONNECTED, or to ERROR with the reason in [lastError].
 */
object TunnelService {
    /** The DNS address the TUN adapter answers on; adapters point at it while TUN runs on Windows. */
    private const val TUN_DNS = "198.18.0.2"
    /**
     * Local inbound port when neither the connect nor the preferences give one.
     */
    const val DEFAULT_PORT = 10808

    /**
     * Receives engine totals; kept in listener and read back through trafficListener().
     */
    fun interface TrafficListener {
        fun onTrafficTotals(up: Long?, down: Long?)
    }

    /** The parameters of the running (or last) connect, kept for reconnects. */
    private data class Session(
        val config: VLESSConfig,
        val name: String,
        val mode: TunnelMode,
        val hostAsGiven: Boolean,
        val host: String,
        val localPort: String?,
        val assetDir: String?,
        val sni: String,
        val keepAlive: Boolean,
        val verboseLog: Boolean,
        val bypassApps: List<String>,
        val dnsServers: List<String>,
        val remark: String,
        val bypassPrivate: Boolean,
    )

    /**
     * Public and writable; readers use state, the read-only view of the same flow.
     */
    val tunnelState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = tunnelState.asStateFlow()
    /** The last error, shown beside the ERROR state. */
    val lastError = MutableStateFlow<String?>(null)
    /**
     * Reset to an empty TrafficStats whenever a session stops, and set with the session's baseline
     * on connect.
     */
    val trafficState = MutableStateFlow(TrafficStats())
    /** The engine's totals when the session started. */
    val baseline = MutableStateFlow(0L to 0L)

    /** The in-flight connect, cancelled by the UI's Cancel. */
    @Volatile
    var connection: ConnectionHandle? = null
        /**
         * Set by start and cleared by stopRunning.
         */
        private set

    @Volatile
    private var listener: TrafficListener? = null
    @Volatile
    private var session: Session? = null
    /**
     * monitor, worker, tunOnWindows, generation and dnsCaptured are read and written only in
     * start, shutdown and run's synchronized block, all on this object's lock.
     */
    private var monitor: Job? = null
    private var worker: Job? = null
    private var tunOnWindows = false
    /** Counts connects and disconnects; a connect whose number is no longer current starts nothing. */
    private var generation = 0L
    private var dnsCaptured = false
    /**
     * SupervisorJob: a failed connect or monitor does not cancel the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun trafficListener(): TrafficListener? = listener

    fun setTrafficListener(value: TrafficListener?) {
        listener = value
    }

    /**
     * Runs block on the service's own scope, so it outlives the caller's.
     */
    fun launchTask(block: suspend () -> Unit): Job = scope.launch { block() }

    fun connect(
        config: VLESSConfig,
        name: String?,
        mode: TunnelMode,
        hostAsGiven: Boolean,
        host: String,
        localPort: String?,
        assetDir: String?,
        sni: String,
        keepAlive: Boolean,
        verboseLog: Boolean,
        bypassApps: List<String>,
        dnsServers: List<String>,
        remark: String,
        bypassPrivate: Boolean,
    ) {
        // A null name falls back to the config's own name.
        start(Session(config, name ?: config.name(), mode, hostAsGiven, host, localPort, assetDir, sni, keepAlive, verboseLog, bypassApps, dnsServers, remark, bypassPrivate))
    }

    fun reconnect(
        config: VLESSConfig,
        name: String,
        mode: TunnelMode,
        hostAsGiven: Boolean,
        host: String,
        localPort: String?,
        assetDir: String?,
        sni: String,
        keepAlive: Boolean,
        verboseLog: Boolean,
        bypassApps: List<String>,
        dnsServers: List<String>,
        remark: String,
        bypassPrivate: Boolean,
    ) {
        Logger.info("VpnSvc", "Reconnecting to $name")
        // Same as connect apart from the log line and a name that must be given.
        start(Session(config, name, mode, hostAsGiven, host, localPort, assetDir, sni, keepAlive, verboseLog, bypassApps, dnsServers, remark, bypassPrivate))
    }

    @Synchronized
    private fun start(next: Session) {
        // The previous session's engine, monitor and worker end first, and the generation bump
        // orphans its run.
        stopRunning()
        session = next
        lastError.value = null
        tunnelState.value = ConnectionState.CONNECTING
        // Captured after stopRunning's increment: with generation 5 here, a shutdown before run
        // reaches its lock makes it 6, and run returns at the check without starting anything.
        val run = generation
        val job = scope.launch { run(next, run) }
        worker = job
        // Its cancel also calls shutdown, so Cancel during CONNECTING ends in DISCONNECTED.
        connection = ConnectionHandle(job)
    }

    private suspend fun run(session: Session, run: Long) {
        Logger.info("VpnSvc", "Connecting to ${session.name} (${session.mode}); ${ProcessMemoryDiagnostics.snapshot()}")
        // Null when Koin is not started; then ipType is auto, DNS is not captured and the port
        // comes from the session or DEFAULT_PORT.
        val prefs = GlobalContext.getOrNull()?.getOrNull<PreferencesManager>()
        val ipType = prefs?.preferredIpTypeFlow()?.first() ?: "auto"
        val captureDns = prefs?.captureSystemDnsFlow()?.first() == true
        // Precedence: the session's port if it parses, then the stored preference, then 10808; a
        // localPort of "abc" falls through to the next.
        val localPort = session.localPort?.toIntOrNull() ?: prefs?.proxyPortFlow()?.first() ?: DEFAULT_PORT
        // A lookup that throws or yields no address keeps the given host, so resolution does not
        // stop the connect.
        val host = if (session.hostAsGiven) session.host else
            runCatching { EndpointDnsResolver.resolveHost(session.config.address, session.host, true).address }.getOrNull() ?: session.host
        val json = engineConfig(session.copy(host = host), localPort).toString()
        if (session.bypassApps.isNotEmpty()) Logger.info("VpnSvc", "Apps that bypass the tunnel: ${session.bypassApps.joinToString()}")
        // The engine starts under the service's lock, and only while this connect is still the
        // current one: a connect cancelled or replaced meanwhile starts nothing.
        synchronized(this) {
            if (run != generation) return
            try {
                if (Platform.isWindows() && session.mode == TunnelMode.TUN) {
                    // Changing adapter DNS needs rights this process may lack; the tunnel still starts without it.
                    if (captureDns) {
                        // dnsCaptured is set only on success, so stopEngine restores adapters only
                        // when something was changed.
                        runCatching { WindowsDnsAdapterBackend.store.capture(WindowsDnsAdapterBackend.activeAdapterGuids(), TUN_DNS) }
                            .onSuccess { dnsCaptured = true }
                            .onFailure { Logger.warn("VpnSvc", "Adapter DNS not captured: ${it.message}") }
                    }
                    // Set before the worker starts, so a start that throws still reaches
                    // WindowsTunWorker.stop through stopEngine.
                    tunOnWindows = true
                    WindowsTunWorker.start(json)
                } else {
                    IncyCore.start(json)
                }
            } catch (e: Exception) {
                // Undoes whatever this attempt set up (TUN worker, captured DNS) before reporting
                // ERROR.
                stopEngine()
                Logger.error("VpnSvc", "Connect failed: ${e.message}")
                lastError.value = e.message ?: e.javaClass.simpleName
                tunnelState.value = ConnectionState.ERROR
                return
            }
            // Engine totals at connect, kept as the session's baseline so traffic can be counted
            // from this connect; (0, 0) when the engine reports none.
            baseline.value = TrafficCounters.snapshot()
            trafficState.value = TrafficStats(baseline = baseline.value)
            tunnelState.value = ConnectionState.CONNECTED
            Logger.info("VpnSvc", "Connected to ${session.name}")
            // Route and uplink are sampled right after CONNECTED, so later changes are compared
            // against the state the tunnel started on.
            val initialRoute = MacPhysicalRoute.current()
            // Seeding with update makes this first sample a non-change, since ChangeTracker never
            // reports its first value.
            val uplink = ChangeTracker<UplinkSnapshot>().apply { update(UplinkSnapshot.current()) }
            // Physical route tracking exists only on macOS; elsewhere the monitor gets null.
            val routes = if (Platform.isMac()) ChangeTracker<MacPhysicalRoute>() else null
            // The last two arguments are false only for the family ipType excludes: "ipv4" gives
            // (true, false), "ipv6" gives (false, true), "auto" gives (true, true).
            monitor = scope.launch { trafficMonitorLoop(uplink, routes, initialRoute, ipType != "ipv6", ipType != "ipv4") }
        }
    }

    /** Stops the tunnel and waits for it; safe to call in any state. */
    @Synchronized
    fun shutdown() {
        // DISCONNECTING is published only when something was up, and awaitTransitionComplete waits
        // through it.
        val wasUp = tunnelState.value != ConnectionState.DISCONNECTED
        if (wasUp) tunnelState.value = ConnectionState.DISCONNECTING
        stopRunning()
        if (wasUp) Logger.info("VpnSvc", "Disconnected")
        // Always ends DISCONNECTED, also when coming from ERROR.
        tunnelState.value = ConnectionState.DISCONNECTED
    }

    private fun stopRunning() {
        // Invalidates any run still before its lock check.
        generation++
        monitor?.cancel()
        monitor = null
        worker?.cancel()
        worker = null
        connection = null
        stopEngine()
        trafficState.value = TrafficStats()
    }

    private fun stopEngine() {
        // The engine is stopped even when it never started; its errors are ignored.
        runCatching { IncyCore.stop() }
        if (tunOnWindows) {
            // Each flag is cleared before its undo, so a repeat stop does not retry a failed stop
            // or restore.
            tunOnWindows = false
            runCatching { WindowsTunWorker.stop() }.onFailure { Logger.warn("VpnSvc", "TUN stop failed: ${it.message}") }
        }
        if (dnsCaptured) {
            dnsCaptured = false
            runCatching { WindowsDnsAdapterBackend.store.restore() }.onFailure { Logger.warn("VpnSvc", "DNS restore failed: ${it.message}") }
        }
    }

    /** Suspends until no connect or disconnect is under way. */
    suspend fun awaitTransitionComplete() {
        // Returns at once when the state is neither CONNECTING nor DISCONNECTING.
        tunnelState.first { it != ConnectionState.CONNECTING && it != ConnectionState.DISCONNECTING }
    }

    /** The loop saw a long gap between ticks (the machine slept): reconnect when keep-alive is on. */
    fun onTickGap() = reconnectIfAlive("tick gap")

    fun onSystemWake() = reconnectIfAlive("system wake")

    fun reportRouteChange(reason: String, change: MacPhysicalRoute) {
        Logger.info("VpnSvc", "$reason: via ${change.gateway} on ${change.interfaceName}")
        reconnectIfAlive(reason)
    }

    private fun reconnectIfAlive(reason: String) {
        // Without a session (nothing started since launch) there is nothing to reconnect.
        val current = session ?: return
        // A session that ended in ERROR or was disconnected stays down; only a CONNECTED one with
        // keep-alive on reconnects.
        if (!current.keepAlive || tunnelState.value != ConnectionState.CONNECTED) return
        Logger.info("VpnSvc", "Keep-alive after $reason")
        with(current) {
            // Every stored field goes back unchanged, including the host as first given rather
            // than the resolved one, so the reconnect repeats the last connect.
            ReconnectRef(TunnelService)(config, name, mode, hostAsGiven, host, localPort, assetDir, sni, keepAlive, verboseLog, bypassApps, dnsServers, remark, bypassPrivate)
        }
    }

    /**
     * Text when the server's address is of a family that is switched off, else null. A host name
     * (not an address literal) has no family until it resolves, so it reports nothing.
     */
    fun addressFamilyIssue(ipv4Allowed: Boolean, ipv6Allowed: Boolean): String? {
        val current = session ?: return null
        // The config's resolvedAddress wins over the session host.
        val address = current.config.resolvedAddress ?: current.host
        return when {
            address.contains(':') && !ipv6Allowed -> "IPv6 is turned off, but the server address $address is IPv6"
            address.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")) && !ipv4Allowed -> "IPv4 is turned off, but the server address $address is IPv4"
            else -> null
        }
    }

    fun trafficTotals(): Pair<Long, Long>? = IncyCore.trafficTotals()

    /** The outbound for one config, dialling [host]; the latency probe uses it on its own. */
    internal fun outbound(config: VLESSConfig, host: String, sni: String): JsonObject = buildJsonObject {
        put("tag", "proxy")
        // Shadowsocks gets a literal name; every other protocol uses its scheme.
        put("protocol", if (config.protocol == ProxyProtocol.SHADOWSOCKS) "shadowsocks" else config.protocol.scheme)
        putJsonObject("settings") {
            put("address", host)
            put("port", config.port)
            put("user", config.userInfo)
            config.query["flow"]?.let { put("flow", it) }
        }
        putJsonObject("streamSettings") {
            // A link without type or security gets tcp and none.
            put("network", config.query["type"] ?: "tcp")
            put("security", config.query["security"] ?: "none")
            put("serverName", sni)
            config.query["path"]?.let { put("path", it) }
        }
    }

    private fun engineConfig(session: Session, localPort: Int): JsonObject = buildJsonObject {
        putJsonObject("log") { put("loglevel", if (session.verboseLog) "debug" else "warning") }
        put("remarks", session.remark)
        put("keepAlive", session.keepAlive)
        session.assetDir?.let { put("assetDir", it) }
        putJsonArray("inbounds") {
            add(buildJsonObject {
                // The tag follows the mode even on Windows, where the protocol stays http.
                put("tag", if (session.mode == TunnelMode.TUN) "tun-in" else "http-in")
                // On Windows the TUN worker's ConfigPreparer puts its tun inbound in place of this one.
                put("protocol", if (session.mode == TunnelMode.TUN && !Platform.isWindows()) "tun" else "http")
                put("listen", "127.0.0.1")
                put("port", localPort)
            })
        }
        putJsonArray("outbounds") {
            // The proxy outbound comes first, then a freedom outbound tagged direct that both
            // routing rules point at.
            add(outbound(session.config, session.host, session.sni))
            add(buildJsonObject { put("tag", "direct"); put("protocol", "freedom") })
        }
        // Servers are written as given; an empty list gives an empty array.
        putJsonObject("dns") { put("servers", JsonArray(session.dnsServers.map(::JsonPrimitive))) }
        putJsonObject("routing") {
            putJsonArray("rules") {
                // The app rule comes before the private-address rule; with neither option the
                // rules array is empty.
                if (session.bypassApps.isNotEmpty()) {
                    add(buildJsonObject {
                        put("process", JsonArray(session.bypassApps.map(::JsonPrimitive)))
                        put("outboundTag", "direct")
                    })
                }
                if (session.bypassPrivate) {
                    add(buildJsonObject {
                        put("ip", buildJsonArray { add(JsonPrimitive("geoip:private")) })
                        put("outboundTag", "direct")
                    })
                }
            }
        }
    }
}
