package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig

object ConfigFilter {
    /** Configs whose name or address contains [text], ignoring case; a blank text keeps all. */
    fun filter(configs: List<VLESSConfig>, text: String): List<VLESSConfig> {
        val query = text.trim()
        if (query.isEmpty()) return configs
        return configs.filter { it.name().contains(query, ignoreCase = true) || it.address.contains(query, ignoreCase = true) }
    }
}
