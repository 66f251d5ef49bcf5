/*
 * Maps a Preferences flow to a Long flow, and each collect subscribes upstream anew through a
 * fresh LongPrefFlowXCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongPrefFlowX(private val upstream: Flow<PreferencesManager.Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LongPrefFlowXCollector(collector))
    }
}
