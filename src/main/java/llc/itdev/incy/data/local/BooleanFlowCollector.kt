/*
 * Adapts a Boolean collector so it receives firstFlag() from every Preferences value emitted
 * upstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.firstFlag())
    }
}

/*
 * Turns each incoming Preferences emission into its booleanPreference() value for a Boolean
 * collector.
 */
class BooleanPreferenceCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a Preferences makes this cast throw ClassCastException.
        downstream.emit((value as PreferencesManager.Preferences).booleanPreference())
    }
}
