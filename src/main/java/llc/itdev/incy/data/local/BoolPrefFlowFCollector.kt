/*
 * Forwards each received Preferences value downstream as boolPrefF(), so downstream sees exactly
 * one Boolean per upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class BoolPrefFlowFCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.boolPrefF())
    }
}
