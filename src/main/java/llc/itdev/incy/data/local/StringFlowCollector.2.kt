/*
 * Forwards each Preferences emission's stringPreference() to a String collector, and any other
 * value type fails the cast.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class StringFlowCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).stringPreference())
    }
}
