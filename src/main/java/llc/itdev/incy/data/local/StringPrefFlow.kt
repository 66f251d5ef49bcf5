/*
 * Adapts a preferences flow into a Flow of String: each collect subscribes upstream through a
 * PlatformKeyFlow wrapping the caller's collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class StringPrefFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PlatformKeyFlow(collector))
    }
}
