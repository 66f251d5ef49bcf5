/*
 * Adapts a preferences flow into a Flow of Int: each collect subscribes upstream with an
 * IntPrefCollector, which emits getIntValue() per value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class IntPrefFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IntPrefCollector(collector))
    }
}
