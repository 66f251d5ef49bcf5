/*
 * Forwards each Preferences emission's longPreference() result, which may be null, to a
 * nullable-Long collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class LongFlowCollector<T>(private val downstream: FlowCollector<Long?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).longPreference())
    }
}
