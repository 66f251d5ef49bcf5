/*
 * Forwards secondFlag() of each upstream Preferences value to a wrapped Boolean collector, keeping
 * their order and suspension.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlowTwoCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.secondFlag())
    }
}
