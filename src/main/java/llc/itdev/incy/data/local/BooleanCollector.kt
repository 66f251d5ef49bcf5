/*
 * Passes only the enabled flag of each Preferences item to a Boolean collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Maps each emitted Preferences to its enabled property and emits it downstream.
 */
internal class BooleanCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Suspends until downstream accepts the flag, and any downstream exception is rethrown into
     * upstream.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.enabled)
    }
}
