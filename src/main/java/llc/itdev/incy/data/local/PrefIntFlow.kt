/*
 * Turns a Preferences flow into an Int flow; each collect call runs upstream again through a new
 * PrefIntCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrefIntFlow(
    private val upstream: Flow<PreferencesManager.Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PrefIntCollector(collector))
    }
}
