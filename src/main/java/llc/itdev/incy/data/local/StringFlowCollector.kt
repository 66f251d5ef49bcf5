/*
 * Forwards stringValue() of each Preferences value to a wrapped String collector, so that
 * collector's suspension holds back the upstream emitter.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class StringFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        collector.emit(value.stringValue())
    }
}
