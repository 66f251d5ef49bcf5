/*
 * Moves a connected tunnel into ERROR when the service reports an address-family issue, after
 * logging that issue and publishing it as lastError.
 */
package llc.itdev.incy.service

import llc.itdev.incy.domain.model.ConnectionState

internal suspend fun errorReportAction(ipv4Allowed: Boolean, ipv6Allowed: Boolean) {
        if (TunnelService.tunnelState.value != ConnectionState.CONNECTED) return
        val issue =
            TunnelService.addressFamilyIssue(ipv4Allowed, ipv6Allowed)
                ?: return
        Logger.error("VpnSvc", issue)
        TunnelService.lastError.value = issue
        TunnelService.tunnelState.value = ConnectionState.ERROR
    }
