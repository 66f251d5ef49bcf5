/*
 * Collector that forwards each Preferences value's secondBoolPref() result downstream;
 * BoolFlowAdapter collects through it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class BoolFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any non-Preferences value throws ClassCastException at this cast.
        downstream.emit((value as PreferencesManager.Preferences).secondBoolPref())
    }
}
