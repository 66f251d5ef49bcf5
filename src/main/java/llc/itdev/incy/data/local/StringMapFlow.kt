/*
 * Presents a Preferences flow as a stringMap() flow, and collecting it collects source through
 * StringMapFlowCollector with one map per value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringMapFlow(private val source: Flow<PreferencesManager.Preferences>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        source.collect(StringMapFlowCollector(collector))
    }
}
