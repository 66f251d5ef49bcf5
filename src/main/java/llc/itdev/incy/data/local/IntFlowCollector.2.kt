/*
 * Forwards intPreference() from each Preferences emission to an Int collector, and the cast fails
 * on any other type.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class IntFlowCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).intPreference())
    }
}
