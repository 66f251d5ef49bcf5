/*
 * Emits intPrefV() of every received Preferences value to downstream, suspending until downstream
 * has handled that value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class IntPrefFlowVCollector(private val downstream: FlowCollector<Int>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.intPrefV())
    }
}
