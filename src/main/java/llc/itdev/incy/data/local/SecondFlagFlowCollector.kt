/*
 * Mirrors FlagFlowCollector but forwards secondFlagPreference() from each Preferences emission to
 * a Boolean collector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

class SecondFlagFlowCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as PreferencesManager.Preferences).secondFlagPreference())
    }
}
