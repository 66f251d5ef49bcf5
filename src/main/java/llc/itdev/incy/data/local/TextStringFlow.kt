/*
 * Presents a Preferences flow as a cold String flow that yields one text per upstream item.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Transforms a Flow<Preferences> into Flow<String> by collecting through a text collector.
 */
internal class TextStringFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Every collect starts a new upstream collection, and errors from either side leave through
     * this call.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TextStringCollector(collector))
    }
}
