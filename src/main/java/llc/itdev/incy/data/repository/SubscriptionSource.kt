/*
 * The read-only subscription list that DiModule binds to SubscriptionRepository.
 */
package llc.itdev.incy.data.repository

import kotlinx.coroutines.flow.Flow
import llc.itdev.incy.domain.model.Subscription

interface SubscriptionSource {
    fun subscriptionsFlow(): Flow<List<Subscription>>
}
