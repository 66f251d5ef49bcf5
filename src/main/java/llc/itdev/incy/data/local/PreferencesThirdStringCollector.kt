/*
 * Passes each Preferences value's thirdStringSetting downstream, and suspends until the downstream
 * collector's emit has returned.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesThirdStringCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.thirdStringSetting)
    }
}
