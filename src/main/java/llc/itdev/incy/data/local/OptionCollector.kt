/*
 * Reduces each Preferences emission to optionEnabled() and hands that Boolean to the wrapped
 * downstream collector, preserving emission order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class OptionCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.optionEnabled())
    }
}
