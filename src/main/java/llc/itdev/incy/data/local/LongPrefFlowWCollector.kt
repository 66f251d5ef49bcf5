/*
 * Forwards each received Preferences value downstream as longPrefW(), so downstream sees exactly
 * one Long per upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class LongPrefFlowWCollector(private val downstream: FlowCollector<Long>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.longPrefW())
    }
}
