/*
 * Forwards each Preferences value's nullable intSetting downstream; a null setting is emitted as
 * null, not skipped.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class PreferencesIntegerCollector(private val downstream: FlowCollector<Int?>) :
    FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.intSetting)
    }
}
