/*
 * Passes only the label of each Preferences item to a String collector, keeping upstream order.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

/**
 * Maps each emitted Preferences to its label property and emits it downstream.
 */
internal class StringCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    /**
     * Suspends until downstream accepts the label, so upstream cannot run ahead.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.label)
    }
}

/*
 * Turns each Preferences emission into a nullable String for the downstream collector, which
 * receives null only when both values are null.
 */
class CustomStringCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the default value when no custom value is set
        downstream.emit(value.customValue() ?: value.defaultValue())
    }
}
