/*
 * Filters a config list by search text, keeps only the chosen protocol when one is given, and
 * returns the result sorted by the sort key.
 */
package llc.itdev.incy.vpn

import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.ConfigFilter
import llc.itdev.incy.util.ConfigSorter

/**
 * Лямбда для фильтрации и сортировки списка конфигов.
 */
class ProtocolFilterLambda(
    private val configs: List<VLESSConfig>,
    private val sortKey: String,
    private val searchText: String,
    private val protocol: ProxyProtocol?
) {
  operator fun invoke(): List<VLESSConfig> {
    val searchFiltered = ConfigFilter.filter(configs, searchText)
    // A null protocol skips this step, so every search match passes on to sorting.
    val protocolFiltered = protocol?.let { p -> searchFiltered.filter { it.protocol == p } } ?: searchFiltered
    return ConfigSorter.sort(protocolFiltered, sortKey)
  }
}
