/*
 * Calling the object measures one config's latency through the owner's probe service, using the
 * stored mode, timeout and proxy mirrors.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.VLESSConfig

/**
 * Лямбда для проверки задержки одного конфига.
 */
class LatencyTestLambda(
    private val owner: ConfigRepository,
    private val config: VLESSConfig,
    private val mode: String,
    private val timeoutMs: Int,
    private val proxyMirrors: String
) {
  suspend operator fun invoke(): Int {
    return owner.probeService.measureLatency(config, mode, timeoutMs, proxyMirrors)
  }
}
