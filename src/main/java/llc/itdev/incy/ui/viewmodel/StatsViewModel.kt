package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.flow.StateFlow
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.service.TunnelService

/** The Stats screen's live data: the tunnel's state, its last route message, and its traffic. */
class StatsViewModel {
    val state: StateFlow<ConnectionState> = TunnelService.state

    /** The reason of the last failure or route change, null when there is none. */
    val lastError: StateFlow<String?> = TunnelService.lastError

    val traffic: StateFlow<TrafficStats> = TunnelService.trafficState

    companion object {
        /**
         * The session's own traffic (up, down): the engine's totals less the counters at the
         * session's start. Before the first sample the totals are still 0, which reads as 0.
         */
        fun sessionTotals(stats: TrafficStats): Pair<Long, Long> =
            (stats.totalUp - stats.baseline.first).coerceAtLeast(0L) to
                (stats.totalDown - stats.baseline.second).coerceAtLeast(0L)

        /** Bytes in B, KB, MB or GB (1024 steps), one decimal above bytes. */
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024 && unit < UNITS.size) {
                value /= 1024
                unit++
            }
            return "%.1f %s".format(value, UNITS[unit - 1])
        }

        private val UNITS = listOf("KB", "MB", "GB", "TB")
    }
}
