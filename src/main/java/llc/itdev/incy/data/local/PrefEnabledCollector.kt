/*
 * Maps each Preferences snapshot to isEnabled() and passes that Boolean on, one downstream emit
 * per snapshot received.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefEnabledCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.isEnabled())
    }
}
