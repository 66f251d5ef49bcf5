/*
 * Emits each upstream value's isPrimaryEnabled flag downstream, one per value; a value that is not
 * Preferences makes the cast throw ClassCastException.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.data.local.PreferencesManager.Preferences

class PrimaryPrefCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val prefs = value as Preferences
        downstream.emit(prefs.isPrimaryEnabled)
    }
}
