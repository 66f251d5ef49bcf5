/*
 * Forwards secondStringSetting from every Preferences value to the downstream collector, repeating
 * equal values, since nothing is filtered.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesSecondStringCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.secondStringSetting)
    }
}
