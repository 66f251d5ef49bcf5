/*
 * Turns each Preferences emission into a nullable String for the downstream collector, which
 * receives null only when both values are null.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class StringCollector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Falls back to the default value when no custom value is set
        downstream.emit(value.customValue() ?: value.defaultValue())
    }
}
