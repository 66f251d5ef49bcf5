/*
 * Adapts a Boolean collector to receive Preferences, forwarding each snapshot's flagEnabled()
 * result downstream, one value per emission.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class FlagCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.flagEnabled())
    }
}
