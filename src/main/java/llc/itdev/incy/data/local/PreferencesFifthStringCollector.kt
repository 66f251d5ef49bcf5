/*
 * Passes fifthStringSetting from each Preferences value to the downstream string collector, one
 * emit per value received.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesFifthStringCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.fifthStringSetting)
    }
}
