/*
 * Turns each incoming Preferences value into its firstStringSetting and passes it to the wrapped
 * string collector, in arrival order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesStringCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.firstStringSetting)
    }
}
