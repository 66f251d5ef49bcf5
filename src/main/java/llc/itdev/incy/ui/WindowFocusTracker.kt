package llc.itdev.incy.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the main window has the focus, as its AWT focus listener last reported. */
object WindowFocusTracker {
    private val state = MutableStateFlow(false)

    val focused: StateFlow<Boolean> = state.asStateFlow()

    fun setFocused(value: Boolean) {
        state.value = value
    }
}
