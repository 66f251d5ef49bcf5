package llc.itdev.incy.domain.model

/** One constant per link scheme that [VLESSConfig.parse] reads. */
enum class ProxyProtocol(val scheme: String) {
    VLESS("vless"),
    TROJAN("trojan"),
    SHADOWSOCKS("ss");

    companion object {
        fun fromScheme(scheme: String): ProxyProtocol? = entries.firstOrNull { it.scheme.equals(scheme, ignoreCase = true) }
    }
}
