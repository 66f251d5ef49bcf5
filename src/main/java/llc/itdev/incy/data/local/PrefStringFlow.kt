/*
 * Turns a Preferences flow into a String flow; each collect call runs upstream again through a new
 * PrefStringCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrefStringFlow(
    private val upstream: Flow<PreferencesManager.Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PrefStringCollector(collector))
    }
}
