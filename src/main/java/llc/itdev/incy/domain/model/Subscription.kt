package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** A remote list of config links. The body of the last fetch is cached; null until first fetched. */
@Serializable
data class Subscription(
    val id: String,
    val name: String,
    val url: String,
    private val cachedBody: String? = null,
    val updatedAt: Long = 0L,
) {
    fun cachedConfig(): String? = cachedBody

    fun withBody(body: String, at: Long): Subscription = copy(cachedBody = body, updatedAt = at)
}

/** A blank filter or "all" matches every subscription; otherwise the id or the name must equal it. */
fun matchesFilter(subscription: Subscription, filter: String): Boolean =
    filter.isBlank() || filter.equals("all", ignoreCase = true) ||
        subscription.id == filter || subscription.name == filter
