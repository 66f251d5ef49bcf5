/*
 * Emits the isFlagSet() value of each Preferences snapshot downstream, and suspends until the
 * downstream collector has taken it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefFlagCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.isFlagSet())
    }
}
