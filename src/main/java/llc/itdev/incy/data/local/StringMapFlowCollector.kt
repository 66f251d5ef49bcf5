/*
 * Passes stringMap() of each Preferences value to a wrapped map collector, emitting one map for
 * each upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class StringMapFlowCollector(private val collector: FlowCollector<Map<String, String>>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.stringMap())
    }
}
