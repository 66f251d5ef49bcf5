/*
 * Forwards intValue() of each Preferences value to a wrapped Int collector, one emission per
 * upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class IntFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.intValue())
    }
}

/*
 * Forwards intPreference() from each Preferences emission to an Int collector, and the cast fails
 * on any other type.
 */
class IntPreferenceCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).intPreference())
    }
}
