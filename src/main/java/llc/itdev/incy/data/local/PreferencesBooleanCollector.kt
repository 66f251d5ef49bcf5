/*
 * Sends each Preferences value's booleanSetting to the Boolean downstream collector;
 * PreferencesBooleanFlow's collect uses this adapter.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesBooleanCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.booleanSetting)
    }
}
