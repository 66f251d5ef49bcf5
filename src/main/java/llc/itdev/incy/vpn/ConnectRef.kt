/*
 * Exposes the service's connect as an invokable object and forwards all fourteen arguments to it
 * unchanged and in the same order.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.TunnelService

internal class ConnectRef(private val receiver: TunnelService) {
    operator fun invoke(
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
        // Arguments go by position, so this list must follow connect's parameter order. Several
        // neighbouring parameters share a type (Boolean, String), so a swap would still compile.
        receiver.connect(config, name, mode, hostAsGiven, host, localPort, assetDir, sni, keepAlive, verboseLog, bypassApps, dnsServers, remark, bypassPrivate)
    }
}
