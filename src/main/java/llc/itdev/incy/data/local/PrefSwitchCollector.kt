/*
 * Maps each Preferences snapshot from upstream to its isSwitchOn() value and emits that Boolean
 * downstream, in the same order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefSwitchCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.isSwitchOn())
    }
}
