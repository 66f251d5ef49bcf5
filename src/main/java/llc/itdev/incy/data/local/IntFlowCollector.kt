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
