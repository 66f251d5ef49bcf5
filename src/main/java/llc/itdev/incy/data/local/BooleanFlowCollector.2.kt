/*
 * Turns each incoming Preferences emission into its booleanPreference() value for a Boolean
 * collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class BooleanFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a Preferences makes this cast throw ClassCastException.
        downstream.emit((value as PreferencesManager.Preferences).booleanPreference())
    }
}
