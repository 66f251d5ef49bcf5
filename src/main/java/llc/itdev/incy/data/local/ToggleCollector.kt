/*
 * Forwards each Preferences snapshot downstream as its toggleEnabled() Boolean, so every upstream
 * emission yields exactly one downstream value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class ToggleCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.toggleEnabled())
    }
}
