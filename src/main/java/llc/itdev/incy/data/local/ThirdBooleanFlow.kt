/*
 * Lets a Boolean collector collect Preferences by passing on only thirdBooleanSetting() from each
 * value, suspending until downstream finishes.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class ThirdBooleanFlow(private val downstream: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        return downstream.emit(value.thirdBooleanSetting())
    }
}
