/*
 * Passes only the count of each Preferences item to an Int collector, keeping upstream order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Maps each emitted Preferences to its count property and emits it downstream.
 */
internal class IntegerCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    /**
     * Suspends until downstream accepts the count, and any downstream exception is rethrown into
     * upstream.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.count)
    }
}
