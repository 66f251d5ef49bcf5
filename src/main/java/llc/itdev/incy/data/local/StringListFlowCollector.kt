/*
 * Passes stringList() of each Preferences value to a wrapped list collector, emitting one list for
 * each upstream emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class StringListFlowCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.stringList())
    }
}
