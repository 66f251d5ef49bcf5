/*
 * Forwards every received Preferences value downstream as its longPrefS() Long, one emission per
 * value, with no filtering or buffering.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class LongPrefFlowSCollector<T>(private val downstream: FlowCollector<Long>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.longPrefS())
    }
}
