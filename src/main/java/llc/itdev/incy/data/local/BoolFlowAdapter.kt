/*
 * Exposes a Preferences flow as a Boolean flow carrying each value's secondBoolPref().
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Adapter logic: convert Flow<Preferences> to Flow<Boolean>
class BoolFlowAdapter(private val source: Flow<PreferencesManager.Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects source again through a new BoolFlowCollector, and nothing is
        // cached.
        source.collect(BoolFlowCollector(collector))
    }
}
