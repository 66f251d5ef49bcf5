/*
 * Measures latency for a list of configs with bounded concurrency and returns name-to-result
 * pairs. Outside the three listed modes, every SNI is mapped once up front and the map is shared
 * by each PingItem. Cleanup and clearing the owner's busy flag run on every outcome.
 */
package llc.itdev.incy.vpn

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import llc.itdev.incy.util.ConfigMapper
import llc.itdev.incy.util.TaskRunner
import llc.itdev.incy.domain.model.VLESSConfig

internal class PingAllTask(
    private val mode: String,
    private val configs: List<VLESSConfig>,
    private val concurrency: Int,
    private val owner: ConfigActions,
    private val timeoutMs: Int,
    private val proxyMirrors: String?,
) {
    suspend fun run(): List<Pair<String, Int>> {
        // These modes skip the per-config key mapping
        val originalHosts = if (mode in listOf("proxy_get", "proxy_head", "incy")) {
            emptyMap()
        } else {
            ConfigMapper.map(configs.map { it.sni() })
        }
        try {
            return TaskRunner.runAll(
                items = configs,
                maxConcurrency = concurrency,
                block = { cfg -> PingItem(owner, mode, timeoutMs, proxyMirrors, originalHosts).run(cfg) },
                errorProvider = pingAllErrorHandler(owner),
            )
        } finally {
            // NonCancellable lets cleanup finish even when the run itself was cancelled.
            withContext(NonCancellable) { pingAllCleanup(owner, configs) }
            owner.busy.value = false
        }
    }
}
