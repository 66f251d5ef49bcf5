/*
 * Collector that forwards each incoming Preferences value's fourthStringPref() result downstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class FourthStringPrefEmitter<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any non-Preferences value throws ClassCastException at this cast.
        downstream.emit((value as PreferencesManager.Preferences).fourthStringPref())
    }
}
