package llc.itdev.incy.domain.model

/** PROXY runs a local proxy inbound; TUN routes the whole system through a virtual adapter. */
enum class TunnelMode { PROXY, TUN }
