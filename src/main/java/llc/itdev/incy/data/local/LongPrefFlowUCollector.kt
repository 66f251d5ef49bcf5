/*
 * Forwards each received Preferences value downstream as longPrefU(), so downstream sees exactly
 * one Long per upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class LongPrefFlowUCollector(private val downstream: FlowCollector<Long>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.longPrefU())
    }
}
