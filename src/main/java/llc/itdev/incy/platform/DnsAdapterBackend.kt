package llc.itdev.incy.platform

import kotlinx.serialization.Serializable

/** The OS side of DnsBackupStore: one adapter's DNS servers per address family ("ipv4"/"ipv6"). */
interface DnsAdapterBackend {
    /** Runs [block] while holding the lock that keeps other processes' captures and restores out. */
    fun <T> withRecoveryLock(block: () -> T): T

    /** The adapter's configured servers (empty when they come from DHCP); null when the family is absent. */
    fun read(guid: String, family: String): List<String>?

    fun indexOf(guid: String): Int?

    /** Sets the servers of the adapter at [index]; an empty list hands DNS back to DHCP. */
    fun apply(index: Int, family: String, servers: List<String>)

    /** Leaves a way to put [states] back should INCY exit without restoring them. */
    fun armRecovery(states: List<AdapterDnsState>, dnsIp: String)

    fun disarmRecovery()
}

/** One adapter's servers for one family before capture, and what INCY wrote over them. */
@Serializable
data class AdapterDnsState(
    val guid: String,
    val family: String,
    val servers: List<String>,
    val capturedServers: List<String>? = null,
)

/** The DNS backup file's content. */
@Serializable
data class DnsSnapshot(val version: Int = 2, val adapters: List<AdapterDnsState>)
