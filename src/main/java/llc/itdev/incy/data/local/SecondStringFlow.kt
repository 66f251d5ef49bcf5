/*
 * Lets a String collector collect Preferences by passing on only secondStringSetting from each
 * value, suspending until downstream finishes.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class SecondStringFlow(private val downstream: FlowCollector<String>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        return downstream.emit(value.secondStringSetting)
    }
}
