/*
 * Maps each Preferences snapshot to getStringSetting() and emits that String downstream;
 * PrefStringFlow installs it on its upstream.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class PrefStringCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        downstream.emit(value.getStringSetting())
    }
}
