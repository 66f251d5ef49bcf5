/*
 * Forwards flagPreference() from each Preferences emission to a Boolean collector, and
 * non-Preferences values throw ClassCastException.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class FlagFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).flagPreference())
    }
}
