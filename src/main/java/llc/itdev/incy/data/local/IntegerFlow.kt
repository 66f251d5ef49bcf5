/*
 * Presents a Preferences flow as a cold Int flow that yields one count per upstream item.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Transforms a Flow<Preferences> into Flow<Int> by collecting through an integer collector.
 */
internal class IntegerFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    /**
     * Every collect starts a new upstream collection, and errors from either side leave through
     * this call.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(IntegerCollector(collector))
    }
}
