/*
 * Turns each Preferences emission into its mappedFlagEnabled() Boolean; FlagFlow places it between
 * its upstream and the caller's collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class FlagMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.mappedFlagEnabled())
    }
}
