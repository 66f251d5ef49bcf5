/*
 * Turns each SyncResult collected from a flow into a user-facing message, with the view model
 * supplying the text and SyncMessages showing it as success, info or error.
 */
package llc.itdev.incy.ui.composables

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.presentation.ui.components.SyncMessages
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.vpn.ConfigSync.SyncResult

class StatusEmitter(
    private val viewModel: SyncViewModel
) : FlowCollector<SyncResult> {

    override suspend fun emit(value: SyncResult) {
        // Each result triggers exactly one message call, so messages follow the order in which the
        // flow emits results.
        when (value) {
            SyncResult.UPDATED -> SyncMessages.showSuccess(viewModel.updatedMessage())
            SyncResult.UP_TO_DATE -> SyncMessages.showInfo(viewModel.upToDateMessage())
            SyncResult.ERROR -> SyncMessages.showError(viewModel.syncErrorMessage())
        }
    }
}
