/*
 * Probes a single config through the owner's latency probe without passing an SNI, where null
 * means no result.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.VLESSConfig

internal class ProbeLatency(
    private val owner: ConfigActions,
    private val config: VLESSConfig,
    private val mode: String,
    private val timeoutMs: Int,
    private val proxyMirrors: String?,
) {
    suspend fun run(): Int? = owner.latency.probe(config, mode, timeoutMs, proxyMirrors)
}
