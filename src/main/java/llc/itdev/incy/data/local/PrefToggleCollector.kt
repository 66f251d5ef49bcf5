/*
 * Emits the isToggleOn() value of each Preferences snapshot downstream; an exception thrown by
 * downstream reaches the upstream flow.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefToggleCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.isToggleOn())
    }
}
