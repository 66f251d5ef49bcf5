/*
 * Lets a String collector collect Preferences by passing on only firstStringSetting from each
 * value, suspending until downstream finishes.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class FirstStringFlow(private val downstream: FlowCollector<String>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        return downstream.emit(value.firstStringSetting)
    }
}
