/*
 * Maps a Preferences flow to an Int flow, and every collect starts its own upstream collection
 * through a new IntPrefFlowVCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntPrefFlowV(private val upstream: Flow<PreferencesManager.Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IntPrefFlowVCollector(collector))
    }
}
