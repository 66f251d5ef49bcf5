/*
 * Presents a Preferences flow as a cold Boolean flow that yields one enabled flag per upstream
 * item.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Transforms a Flow<Preferences> into Flow<Boolean> by collecting through a boolean collector.
 */
internal class BooleanFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Every collect starts a new upstream collection, and errors from either side leave through
     * this call.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanCollector(collector))
    }
}
