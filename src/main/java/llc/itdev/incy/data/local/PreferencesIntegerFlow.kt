/*
 * Maps a Preferences flow to intSetting values; each collect call starts its own collection of
 * source through PreferencesIntegerCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferencesIntegerFlow(private val source: Flow<PreferencesManager.Preferences>) :
    Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(PreferencesIntegerCollector(collector))
    }
}
