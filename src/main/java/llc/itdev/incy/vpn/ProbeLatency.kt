package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.VLESSConfig

internal class ProbeLatency(
    private val owner: ConfigActions,
    private val config: VLESSConfig,
    private val host: String,
    private val port: Int,
    private val serverName: String?,
) {
    /**
     * A null result from probe is returned unchanged, so callers must handle it.
     */
    suspend fun run(): Int? = owner.latency.probe(config, host, port, serverName)
}
