package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig

object ConfigSorter {
    /** Sorts by "name", "address" or "protocol"; any other key keeps the order. */
    fun sort(configs: List<VLESSConfig>, key: String): List<VLESSConfig> = when (key) {
        "name" -> configs.sortedBy { it.name().lowercase() }
        "address" -> configs.sortedBy { it.address.lowercase() }
        "protocol" -> configs.sortedBy { it.protocol.scheme }
        else -> configs
    }
}
