/*
 * Keeps the list of configs in memory as a StateFlow, read lazily from configs.json in the config
 * folder and written back whole after each change. Every changing method is synchronized and
 * starts from load(), so the file is read at most once and later changes build on the in-memory
 * list. save publishes the new list to observers first, then writes a temporary file and moves it
 * over the old one. The class also holds the ping settings, the latency probe, the latency results
 * and a mutex with a set of ids that callers use to mark configs under test.
 */
package llc.itdev.incy.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.service.Logger
import llc.itdev.incy.service.TunnelService
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** The stored configs (configs.json in configDir) and the latency tests over them. */
class ConfigRepository(preferences: PreferencesManager) {
    /**
     * Holds flows rather than values, so each test reads the settings current at that moment with
     * first().
     */
    class PingSettings(val pingTimeoutSeconds: Flow<Int>, val pingMode: Flow<String>, val proxyMirrors: Flow<String>)

    /** Latencies by config id; -1 is a failed test. */
    class PingResultRepository {
        /**
         * Each update replaces the whole map, so observers of latencies always see a complete
         * snapshot.
         */
        private val results = MutableStateFlow<Map<String, Int>>(emptyMap())
        val latencies: StateFlow<Map<String, Int>> = results.asStateFlow()

        /**
         * Later pairs win for the same id: {a=10} plus [(a,-1),(b,30)] gives {a=-1, b=30}; update
         * retries on contention, so concurrent saves keep each other's entries.
         */
        fun saveLatencies(latencies: List<Pair<String, Int>>) = results.update { it + latencies }
    }

    class ProbeService {
        /**
         * "tcp" times a TCP connect to the server (at [originalAddress]); "proxy_get", "proxy_head" and
         * "incy" time an HTTP request to the first proxy mirror through the engine. -1 on failure.
         */
        suspend fun measureLatency(
            config: VLESSConfig,
            mode: String,
            timeoutMs: Int,
            proxyMirrors: String,
            originalAddress: String = config.address,
        ): Int = withContext(Dispatchers.IO) {
            // Any failure, such as a timeout, an unknown host or an engine error, becomes -1.
            try {
                if (mode == "tcp") {
                    // The timing includes resolving a host name, because InetSocketAddress
                    // resolves it when built after started is taken; integer division truncates,
                    // so 1.9 ms reads as 1.
                    val started = System.nanoTime()
                    Socket().use { it.connect(InetSocketAddress(originalAddress, config.port), timeoutMs) }
                    ((System.nanoTime() - started) / 1_000_000).toInt()
                } else {
                    val mirror = proxyMirrors.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return@withContext -1
                    val engineConfig = buildJsonObject {
                        // The engine config holds only this one outbound, dialing originalAddress
                        // while keeping the config's own SNI.
                        put("outbounds", JsonArray(listOf(TunnelService.outbound(config, originalAddress, config.sni()))))
                    }
                    // Only "proxy_head" sends HEAD; every other non-tcp mode sends GET.
                    IncyCore.ping(engineConfig.toString(), mirror, timeoutMs, if (mode == "proxy_head") "HEAD" else "GET")
                }
            } catch (e: Exception) {
                -1
            }
        }
    }

    val settings = PingSettings(preferences.pingTimeoutSecondsFlow(), preferences.pingModeFlow(), preferences.proxyMirrorsFlow())
    val probeService = ProbeService()
    val pingResultRepository = PingResultRepository()
    /**
     * Callers take this mutex while adding to or removing from testingConfigIds.
     */
    val mutex = Mutex()
    val testingConfigIds = MutableStateFlow<Set<String>>(emptySet())
    val isTesting = MutableStateFlow(false)

    /**
     * A getter, so the path follows GeoAssets.configDir at each access.
     */
    private val file: File get() = File(GeoAssets.configDir, "configs.json")
    /**
     * ignoreUnknownKeys lets a file with fields VLESSConfig lacks still load.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val serializer = ListSerializer(VLESSConfig.serializer())
    private val stored = MutableStateFlow<List<VLESSConfig>>(emptyList())
    private var loaded = false

    val configs: StateFlow<List<VLESSConfig>> = stored.asStateFlow()

    /** Reads configs.json once; an unreadable file reads as empty. */
    @Synchronized
    fun load(): List<VLESSConfig> {
        if (!loaded) {
            // Set before reading, so a failed read is not retried; the list stays empty until a
            // save overwrites the file.
            loaded = true
            stored.value = runCatching { if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList() }
                .onFailure { Logger.warn("Configs", "configs.json is unreadable: ${it.message}") }
                .getOrDefault(emptyList())
        }
        return stored.value
    }

    /** Adds the configs whose id is not stored yet; returns those added. */
    @Synchronized
    fun add(configs: List<VLESSConfig>): List<VLESSConfig> {
        val known = load().map { it.id }.toMutableSet()
        // known.add is false for an id already seen, so duplicates inside configs drop too: stored
        // {a} and input [a, b, b] add only [b].
        val added = configs.filter { known.add(it.id) }
        // Nothing is written when nothing is new.
        if (added.isNotEmpty()) save(stored.value + added)
        return added
    }

    /**
     * An unknown id leaves the list as it was but still rewrites the file.
     */
    @Synchronized
    fun update(config: VLESSConfig) = save(load().map { if (it.id == config.id) config else it })

    @Synchronized
    fun remove(ids: Set<String>) = save(load().filterNot { it.id in ids })

    @Synchronized
    fun retain(keep: (VLESSConfig) -> Boolean) = save(load().filter(keep))

    /** Puts [configs] in place of the subscription's stored ones, where the first of those stood. */
    @Synchronized
    fun replaceSubscription(subscriptionId: String, configs: List<VLESSConfig>) {
        val current = load()
        // The first config of the subscription marks the spot; with none, the new configs go at
        // the end.
        val at = current.indexOfFirst { it.subscriptionId == subscriptionId }.let { if (it < 0) current.size else it }
        val others = current.filterNot { it.subscriptionId == subscriptionId }
        // Counts the other configs ahead of that spot: current [x, s1, y, s2] gives at = 1, others
        // [x, y], index = 1, so the result is [x, new..., y].
        val index = current.take(at).count { it.subscriptionId != subscriptionId }
        save(others.take(index) + configs + others.drop(index))
    }

    private fun save(configs: List<VLESSConfig>) {
        // Set before writing, so observers see the new list even when the write throws to the
        // caller.
        stored.value = configs
        file.parentFile.mkdirs()
        // The temporary file sits in the same folder so the atomic move replaces configs.json in
        // one step and a reader never sees half a file.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(json.encodeToString(serializer, configs))
        java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }
}
