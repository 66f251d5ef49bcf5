/*
 * Maps a Preferences flow to booleanSetting values; every collect call collects source anew, and
 * PreferencesBooleanCollector forwards each value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesBooleanFlow(private val source: Flow<PreferencesManager.Preferences>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PreferencesBooleanCollector(collector))
    }
}
