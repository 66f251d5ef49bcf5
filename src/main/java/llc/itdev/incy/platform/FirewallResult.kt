package llc.itdev.incy.platform

/** What the INCY Tunnel service answered to a netsh firewall command; -1 when it did not run it. */
data class FirewallResult(val exitCode: Int, val output: String)
