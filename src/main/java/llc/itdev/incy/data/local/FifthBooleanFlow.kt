/*
 * Lets a Boolean collector collect Preferences by passing on only fifthBooleanSetting() from each
 * value, suspending until downstream finishes.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class FifthBooleanFlow(private val downstream: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {

    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.fifthBooleanSetting())
    }
}
