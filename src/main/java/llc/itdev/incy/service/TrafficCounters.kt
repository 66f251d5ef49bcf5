package llc.itdev.incy.service

import llc.itdev.incy.core.IncyCore

object TrafficCounters {
    /** The engine's byte totals (up, down); zeros while it is not running. */
    fun snapshot(): Pair<Long, Long> = IncyCore.trafficTotals() ?: (0L to 0L)
}
