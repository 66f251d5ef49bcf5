package llc.itdev.incy.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Addresses in 198.18.0.0/15 are handed out by the tunnel's own DNS; a server host that resolves to
 * one while the tunnel runs cannot be probed at that address. resolveFull records the host each
 * such address came from, so probes can use the original.
 */
object ConfigMapper {
    private val originals = ConcurrentHashMap<String, String>()

    fun isAllocatedAddress(address: String): Boolean {
        val parts = address.split('.').map { it.toIntOrNull() ?: return false }
        return parts.size == 4 && parts.all { it in 0..255 } && parts[0] == 198 && (parts[1] == 18 || parts[1] == 19)
    }

    fun record(address: String, host: String) {
        if (isAllocatedAddress(address)) originals[address] = host
    }

    /** The original host of each allocated address that has one recorded. */
    fun originalAddresses(addresses: List<String>): Map<String, String> =
        addresses.mapNotNull { address -> originals[address]?.let { address to it } }.toMap()

    /** Like [originalAddresses], for config keys (a TLS name or an address). */
    fun map(keys: List<String>): Map<String, String> = originalAddresses(keys)
}
