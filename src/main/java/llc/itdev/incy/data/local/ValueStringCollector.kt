/*
 * Passes only the value of each Preferences item to a String collector, keeping upstream order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Maps each emitted Preferences to its value property and emits it downstream.
 */
internal class ValueStringCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    /**
     * Suspends until downstream accepts it, and any downstream exception is rethrown into
     * upstream.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.value)
    }
}
