/*
 * Maps each Preferences snapshot to getLabel() and emits that String downstream, one value for
 * each snapshot received.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefLabelCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.label)
    }
}
