/*
 * Emits longPrefX() of every received Preferences value to downstream, suspending until downstream
 * has handled that value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class LongPrefFlowXCollector(private val downstream: FlowCollector<Long>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.longPrefX())
    }
}
