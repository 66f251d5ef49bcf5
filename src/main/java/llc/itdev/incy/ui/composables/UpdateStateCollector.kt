/*
 * Turns each sync result it collects into one user message: success, info or error, with the text
 * fetched from the view model when that result arrives.
 */
package llc.itdev.incy.ui.composables

import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.presentation.ui.components.SyncMessages
import llc.itdev.incy.vpn.ConfigSync
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateStateCollector(
    private val viewModel: SyncViewModel
) : FlowCollector<ConfigSync.SyncResult> {
    override suspend fun emit(value: ConfigSync.SyncResult) {
        // A result matching none of these branches shows no message; each matching one shows
        // exactly one.
        when (value) {
            ConfigSync.SyncResult.UPDATED -> SyncMessages.showSuccess(viewModel.updatedMessage())
            ConfigSync.SyncResult.UP_TO_DATE -> SyncMessages.showInfo(viewModel.upToDateMessage())
            ConfigSync.SyncResult.ERROR -> SyncMessages.showError(viewModel.syncErrorMessage())
        }
    }
}
