/*
 * Presents a Preferences flow as a stringList() flow, and collecting it collects source through
 * StringListFlowCollector with one list per value.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StringListFlow(private val source: Flow<PreferencesManager.Preferences>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(StringListFlowCollector(collector))
    }
}
