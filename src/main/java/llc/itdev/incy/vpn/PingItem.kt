/*
 * Probes one config's latency, using a mapped SNI when one exists, and pairs the result with the
 * config name.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.VLESSConfig

internal class PingItem(
    private val owner: ConfigActions,
    private val mode: String,
    private val timeoutMs: Int,
    private val proxyMirrors: String?,
    private val originalHosts: Map<String, String>,
) {
    suspend fun run(config: VLESSConfig): Pair<String, Int> {
        // Falls back to the config's own SNI when the map has no entry, for example the empty map
        // used in proxy modes.
        val sni = originalHosts[config.sni()] ?: config.sni()
        val result = owner.latency.probe(config, mode, timeoutMs, proxyMirrors, sni)
        // -1 stands for a probe without a result
        return config.name() to (result ?: -1)
    }
}
