/*
 * Turns a Preferences flow into a Boolean flow of thirdFlag() values, and every collect collects
 * source again through BooleanFlowThreeCollector.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlowThree(private val source: Flow<PreferencesManager.Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BooleanFlowThreeCollector(collector))
    }
}
