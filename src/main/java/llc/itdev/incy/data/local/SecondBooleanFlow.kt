/*
 * Lets a Boolean collector collect Preferences by passing on only secondBooleanSetting() from each
 * value, suspending until downstream finishes.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class SecondBooleanFlow(private val downstream: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        return downstream.emit(value.secondBooleanSetting())
    }
}
