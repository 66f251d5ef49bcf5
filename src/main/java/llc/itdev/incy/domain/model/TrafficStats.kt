package llc.itdev.incy.domain.model

/**
 * Speeds are bytes in the last second; totals are the engine's counters, and [baseline] holds the
 * counters (up, down) at the start of the session, so the session's own traffic is total - baseline.
 */
data class TrafficStats(
    val speedUp: Long = 0L,
    val speedDown: Long = 0L,
    val totalUp: Long = 0L,
    val totalDown: Long = 0L,
    val baseline: Pair<Long, Long> = 0L to 0L,
)
