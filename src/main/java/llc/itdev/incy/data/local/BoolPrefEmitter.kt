/*
 * Collector that forwards each incoming Preferences value's boolPref() result downstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class BoolPrefEmitter<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any non-Preferences value throws ClassCastException at this cast.
        downstream.emit((value as PreferencesManager.Preferences).boolPref())
    }
}
