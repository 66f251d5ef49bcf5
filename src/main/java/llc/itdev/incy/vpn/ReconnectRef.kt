/*
 * Exposes the service's reconnect as an invokable object. Unlike ConnectRef, name is non-null
 * here.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.TunnelMode
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.TunnelService

internal class ReconnectRef(private val receiver: TunnelService) {
    operator fun invoke(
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
        // Arguments go by position in reconnect's order. Swapping neighbouring Boolean or String
        // parameters would still compile, so keep the order matched.
        receiver.reconnect(config, name, mode, hostAsGiven, host, localPort, assetDir, sni, keepAlive, verboseLog, bypassApps, dnsServers, remark, bypassPrivate)
    }
}
