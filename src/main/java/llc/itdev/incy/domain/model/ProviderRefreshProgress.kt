/*
 * Serializable progress record: an optional pending command plus per-domain completion and
 * verification entries.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Defaults also fill any of these fields missing from decoded input.
 */
@Serializable
data class ProviderRefreshProgress(
    val pending: ProviderRefreshCommand? = null,
    val completedByDomain: Map<String, String> = emptyMap(),
    val verifiedMigrationDomains: Set<String> = emptySet(),
)
