/*
 * Reduces every incoming Preferences value to its fourthStringSetting and emits that string to the
 * wrapped downstream collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesFourthStringCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.fourthStringSetting)
    }
}
