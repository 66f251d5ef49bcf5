package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.data.repository.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.vpn.ConfigSync

/**
 * The Subscriptions screen: the stored list, add by URL, refresh and delete. A refresh's outcome
 * reaches the user through ConfigSync.results, which MainScreen shows as a snackbar.
 */
class SubscriptionsViewModel(
    private val repository: SubscriptionRepository,
    private val configSync: ConfigSync,
) {
    private val addError = MutableStateFlow<String?>(null)

    val subscriptions: StateFlow<List<Subscription>> = repository.subscriptions

    /** Why the last add was refused; null once an add succeeds. */
    val error: StateFlow<String?> = addError.asStateFlow()

    /** Stores the subscription and fetches its configs; false (and [error] set) for a bad URL. */
    fun add(url: String): Boolean = try {
        val subscription = repository.add(url)
        addError.value = null
        configSync.refresh(subscription)
        true
    } catch (e: IllegalArgumentException) {
        addError.value = e.message ?: "Invalid URL"
        false
    }

    fun refresh(subscription: Subscription) = configSync.refresh(subscription)

    fun delete(id: String) = repository.delete(id)
}
