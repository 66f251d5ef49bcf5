/*
 * Each collect call collects source anew and maps every Preferences value to its intValue()
 * through IntFlowCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntFlow(private val source: Flow<PreferencesManager.Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(IntFlowCollector(collector))
    }
}
