/*
 * Adapts a Boolean collector to Preferences by emitting switchEnabled() for every snapshot,
 * suspending until the downstream collector accepts it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class SwitchCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.switchEnabled())
    }
}
