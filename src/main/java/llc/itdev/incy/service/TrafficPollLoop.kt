/*
 * A simpler once-a-second traffic sampler. It reads TrafficCounters and publishes totals and
 * speeds while connected, with no error or route checks.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats

internal suspend fun CoroutineScope.trafficPollLoop() {
    var prevUp = 0L; var prevDown = 0L
    while (isActive && TunnelService.tunnelState.value == ConnectionState.CONNECTED) {
        delay(1000L)
        val (curUp, curDown) = TrafficCounters.snapshot()
        TunnelService.trafficListener()?.onTrafficTotals(curUp, curDown)
        // The first tick reports 0 because no earlier total exists. After that the difference is
        // used, never below 0: 1000 then 1500 gives 500, and a counter reset gives 0.
        val iSpeedUp = if (prevUp > 0L) (curUp - prevUp).coerceAtLeast(0L) else 0L
        val iSpeedDown = if (prevDown > 0L) (curDown - prevDown).coerceAtLeast(0L) else 0L
        prevUp = curUp; prevDown = curDown
        TunnelService.trafficState.value =
            TrafficStats(iSpeedUp, iSpeedDown, curUp, curDown, TunnelService.baseline.value)
    }
}
