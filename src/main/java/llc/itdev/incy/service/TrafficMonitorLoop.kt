/*
 * Samples the connected tunnel once a second. Each tick checks for address-family errors, long
 * gaps between ticks, uplink changes and physical-route changes, then turns traffic totals into
 * per-tick speeds. A tick that finds an error hands off to errorReportAction and skips everything
 * else. A null tracker simply skips its check. The previous totals and tick time persist across
 * iterations.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import llc.itdev.incy.core.IncyCore
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.TrafficStats
import llc.itdev.incy.platform.MacPhysicalRoute

internal suspend fun CoroutineScope.trafficMonitorLoop(
        uplinkTracker: ChangeTracker<UplinkSnapshot>?,
        physicalRouteTracker: ChangeTracker<MacPhysicalRoute>?,
        initialRoute: MacPhysicalRoute?,
        ipv4Enabled: Boolean,
        ipv6Enabled: Boolean,
    ) {
        var prevUp = 0L
        var prevDown = 0L
        var previousTickAt = System.currentTimeMillis()

        // The loop exits once the state leaves CONNECTED, for example after errorReportAction sets
        // ERROR.
        while (isActive && TunnelService.tunnelState.value == ConnectionState.CONNECTED) {
            delay(1000L)

            // An address family problem is reported by the service instead of sampling this tick
            if (TunnelService.addressFamilyIssue(ipv4Enabled, ipv6Enabled) != null) {
                // Runs as a separate task, which checks again that the tunnel is connected and the
                // issue is still present before acting.
                TunnelService.launchTask { errorReportAction(ipv4Enabled, ipv6Enabled) }
                continue
            }

            val now = System.currentTimeMillis()
            // Against the one-second delay, a gap over fifteen seconds means the loop was held up,
            // and the service is told.
            if (now - previousTickAt > 15_000L) TunnelService.onTickGap()
            previousTickAt = now
            
            // Check uplink interface change and reprobe burst observatory
            if (uplinkTracker?.update(UplinkSnapshot.current()) == true) {
                // Stops here if the coroutine was cancelled while the uplink snapshot was being
                // taken.
                ensureActive()
                if (TunnelService.tunnelState.value == ConnectionState.CONNECTED &&
                    IncyCore.refreshBurstObservatoryAfterUplinkChange()
                ) {
                    Logger.info("VpnSvc", "Reprobing burstObservatory after uplink change")
                }
            }

            // Monitor physical route changes
            physicalRouteTracker?.detectChange(MacPhysicalRoute.current(), initialRoute)?.let { change ->
                TunnelService.reportRouteChange("Physical uplink changed", change)
            }

            val traffic = TunnelService.trafficTotals()

            // The listener is called even when no totals are available, and then receives two
            // nulls.
            TunnelService.trafficListener()?.onTrafficTotals(traffic?.first, traffic?.second)

            traffic?.let { (curUp, curDown) ->
                val iSpeedUp = if (prevUp > 0L) (curUp - prevUp).coerceAtLeast(0L) else 0L
                val iSpeedDown = if (prevDown > 0L) (curDown - prevDown).coerceAtLeast(0L) else 0L
                prevUp = curUp
                prevDown = curDown
                TunnelService.trafficState.value =
                    TrafficStats(iSpeedUp, iSpeedDown, curUp, curDown, TunnelService.baseline.value)
            }
        }
    }
