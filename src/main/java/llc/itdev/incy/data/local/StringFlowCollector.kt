/*
 * Forwards stringValue() of each Preferences value to a wrapped String collector, so that
 * collector's suspension holds back the upstream emitter.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class StringFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.stringValue())
    }
}

/*
 * Forwards each Preferences emission's stringPreference() to a String collector, and any other
 * value type fails the cast.
 */
class StringPreferenceCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).stringPreference())
    }
}
