package llc.itdev.incy.presentation.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Subscription sync UI state: the URL being typed, the name shown over the edit overlay, and the
 * texts of the messages that report a refresh's result.
 */
class SyncViewModel() {
    private val urlInput = MutableStateFlow("")
    private val overlay = MutableStateFlow("")

    val url: StateFlow<String> = urlInput.asStateFlow()
    val overlayName: StateFlow<String> = overlay.asStateFlow()

    fun onUrlInput(value: String) {
        urlInput.value = value
    }

    fun updateOverlayName(name: String) {
        overlay.value = name
    }

    fun updatedMessage(): String = "Subscription updated"

    fun upToDateMessage(): String = "Subscription is up to date"

    fun syncErrorMessage(): String = "Subscription refresh failed"
}
