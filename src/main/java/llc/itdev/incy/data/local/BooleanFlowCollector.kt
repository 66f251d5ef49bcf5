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
