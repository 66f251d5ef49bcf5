package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.TunnelService

internal class ReconnectRef(private val receiver: TunnelService) {
    /**
     * Forwards all fourteen arguments to reconnect in order; unlike ConnectRef, name must be
     * non-null here.
     */
    operator fun invoke(
        config: VLESSConfig,
        name: String,
        style: TunnelMode,
        fast: Boolean,
        host: String,
        port: String?,
        path: String?,
        sni: String,
        alive: Boolean,
        verb: Boolean,
        port2: List<String>,
        word: List<String>,
        remark: String,
        direct: Boolean,
    ) {
        receiver.reconnect(config, name, style, fast, host, port, path, sni, alive, verb, port2, word, remark, direct)
    }
}
