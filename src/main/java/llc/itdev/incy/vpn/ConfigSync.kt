package llc.itdev.incy.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.service.Logger

/**
 * Subscription refreshes (on a fixed interval, and on request after a confirm) with their results,
 * and the servers list's selection mode and the config being edited.
 */
class ConfigSync(private val configs: ConfigRepository, private val subscriptions: SubscriptionRepository) {
    enum class SyncResult { UPDATED, UP_TO_DATE, ERROR }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val outcomes = MutableSharedFlow<SyncResult>(extraBufferCapacity = 16)
    private var timer: Job? = null

    val results: SharedFlow<SyncResult> = outcomes
    /** The subscription waiting for the user to confirm a refresh. */
    val pendingConfirm = MutableStateFlow<Subscription?>(null)
    val selectionMode = MutableStateFlow(false)
    val selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val editing = MutableStateFlow<VLESSConfig?>(null)

    /** Refreshes every subscription every six hours, without messages. */
    @Synchronized
    fun start() {
        if (timer != null) return
        timer = scope.launch {
            while (true) {
                delay(REFRESH_INTERVAL_MS)
                subscriptions.subscriptions.value.forEach { sub ->
                    runCatching { subscriptions.refresh(sub) }.onFailure { Logger.warn("Sync", "${sub.name}: ${it.message}") }
                }
            }
        }
    }

    /** Asks to confirm a refresh of the config's subscription; hand-added configs have none. */
    fun onShowSyncConfirmClick(config: VLESSConfig) {
        pendingConfirm.value = subscriptions.subscriptions.value.firstOrNull { it.id == config.subscriptionId } ?: return
    }

    fun confirmSync() {
        val sub = pendingConfirm.value ?: return
        pendingConfirm.value = null
        refresh(sub)
    }

    fun dismissSync() {
        pendingConfirm.value = null
    }

    fun refresh(sub: Subscription) {
        scope.launch { outcomes.emit(refreshNow(sub)) }
    }

    suspend fun refreshNow(sub: Subscription): SyncResult = try {
        if (subscriptions.refresh(sub)) SyncResult.UPDATED else SyncResult.UP_TO_DATE
    } catch (e: Exception) {
        Logger.warn("Sync", "${sub.name}: ${e.message}")
        SyncResult.ERROR
    }

    fun setSelectionMode(enabled: Boolean) {
        selectionMode.value = enabled
        if (!enabled) selectedIds.value = emptySet()
    }

    fun toggleSelection(config: VLESSConfig) = selectedIds.update { ids ->
        if (config.uniqueKey() in ids) ids - config.uniqueKey() else ids + config.uniqueKey()
    }

    /** Removes the selected configs and leaves selection mode. */
    fun deleteSelected(actions: ConfigActions) {
        val ids = selectedIds.value
        actions.deleteConfigs(configs.configs.value.filter { it.uniqueKey() in ids }.map { it.id }.toSet())
        setSelectionMode(false)
    }

    fun edit(config: VLESSConfig) {
        editing.value = config
    }

    /** Stores the edited config (name and host) and closes the editor; null just closes it. */
    fun finishEdit(config: VLESSConfig?) {
        config?.let(configs::update)
        editing.value = null
    }

    private companion object {
        const val REFRESH_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
