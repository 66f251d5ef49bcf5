/*
 * Presents a Preferences flow as a Boolean flow: each collect call wraps the caller's collector in
 * FlagMapCollector and collects upstream through it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class FlagFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FlagMapCollector(collector))
    }
}
