package llc.itdev.incy.service

import java.net.Inet4Address
import java.net.NetworkInterface

/** The default (first non-loopback, up) interface and its addresses. */
data class UplinkSnapshot(val name: String?, val addresses: List<String>) {
    companion object {
        fun current(): UplinkSnapshot {
            val uplink = runCatching {
                NetworkInterface.networkInterfaces().toList()
                    .filter { it.isUp && !it.isLoopback && !it.isVirtual && it.inetAddresses.hasMoreElements() }
                    .sortedByDescending { nic -> nic.inetAddresses.toList().any { it is Inet4Address } }
                    .firstOrNull()
            }.getOrNull()
            return UplinkSnapshot(uplink?.name, uplink?.inetAddresses?.toList().orEmpty().map { it.hostAddress }.sorted())
        }
    }
}
