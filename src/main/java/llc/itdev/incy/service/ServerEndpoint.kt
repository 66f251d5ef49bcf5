package llc.itdev.incy.service

import java.net.Inet4Address
import java.net.InetAddress

object ServerEndpoint {
    /** [address] is null when no lookup ran; [changed] when it differs from the preferred one. */
    data class Resolved(val host: String, val address: String?, val changed: Boolean)

    /**
     * Keeps [preferredAddress] while the lookup still returns it; otherwise takes the lookup's first
     * IPv4 address, or its first address when it has no IPv4 one.
     */
    fun resolve(host: String, preferredAddress: String?, lookup: (String) -> List<InetAddress>): Resolved {
        val addresses = lookup(host)
        if (preferredAddress != null && addresses.any { it.hostAddress == preferredAddress }) {
            return Resolved(host, preferredAddress, false)
        }
        val chosen = (addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull())
            ?: throw IllegalStateException("No address found for $host")
        return Resolved(host, chosen.hostAddress, preferredAddress != null)
    }
}
