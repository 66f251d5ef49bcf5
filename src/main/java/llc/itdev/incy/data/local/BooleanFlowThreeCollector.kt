/*
 * Forwards thirdFlag() of each upstream Preferences value to a wrapped Boolean collector and
 * suspends until that collector accepts it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlowThreeCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.thirdFlag())
    }
}
