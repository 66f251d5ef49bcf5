package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.service.Logger

/** The Logs screen's lines: the logger's most recent ones, oldest first. */
class LogsViewModel {
    val lines: StateFlow<List<String>> = Logger.recentLines
}
