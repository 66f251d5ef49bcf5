/*
 * Turns each Preferences emission's listPreference() into a Set, dropping duplicate strings,
 * before forwarding it.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class StringSetFlowCollector<T>(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // toSet() keeps first-occurrence order, so ["a","b","a"] arrives as {"a","b"}.
        downstream.emit((value as PreferencesManager.Preferences).listPreference().toSet())
    }
}
