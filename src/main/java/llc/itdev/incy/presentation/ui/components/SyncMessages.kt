package llc.itdev.incy.presentation.ui.components

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Short messages for the user (sync results, imports, copies); MainScreen shows each as a snackbar. */
object SyncMessages {
    enum class Kind { SUCCESS, INFO, ERROR }

    data class Message(val text: String, val kind: Kind)

    // Buffered, so a sender never waits for a slow snackbar; with no collector a message is dropped.
    private val queue = MutableSharedFlow<Message>(extraBufferCapacity = 16)

    val messages: SharedFlow<Message> = queue.asSharedFlow()

    fun showSuccess(text: String) {
        queue.tryEmit(Message(text, Kind.SUCCESS))
    }

    fun showInfo(text: String) {
        queue.tryEmit(Message(text, Kind.INFO))
    }

    fun showError(text: String) {
        queue.tryEmit(Message(text, Kind.ERROR))
    }
}
