package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** A provider refresh that was started and not yet completed. */
@Serializable
data class ProviderRefreshCommand(
    val domain: String = "",
    val startedAt: Long = 0L,
)
