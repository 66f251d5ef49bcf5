/*
 * Emits getIntValue() of each upstream value to the Int collector, one per value; a value that is
 * not Preferences makes the cast throw ClassCastException.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class IntPrefCollector<T>(
    private val downstream: FlowCollector<Int>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val prefs = value as Preferences
        downstream.emit(prefs.getIntValue())
    }
}
