/*
 * Maps each Preferences snapshot to getIntSetting() and emits that Int downstream; PrefIntFlow
 * installs it on its upstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefIntCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.getIntSetting())
    }
}
