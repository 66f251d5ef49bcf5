/*
 * Presents a Preferences flow as a Flow of nullable Long by routing every value through
 * LongFlowCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongFlowSource(
    private val source: Flow<PreferencesManager.Preferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Every collect call collects source again, wrapping the caller's collector.
        source.collect(LongFlowCollector(collector))
    }
}
