package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID

/**
 * One server, parsed from a `scheme://user@host:port?query#name` link. [subscriptionId] is null for a
 * config added by hand; [resolvedAddress] is the address the host resolved to at the last connect.
 */
@Serializable
data class VLESSConfig(
    val id: String,
    private val name: String,
    val protocol: ProxyProtocol,
    val address: String,
    val port: Int,
    val userInfo: String,
    val query: Map<String, String> = emptyMap(),
    val link: String,
    val subscriptionId: String? = null,
    val resolvedAddress: String? = null,
) {
    fun name(): String = name

    /** The TLS server name: the link's `sni` value, else the address. */
    fun sni(): String = query["sni"]?.takeIf { it.isNotBlank() } ?: address

    /** What the servers list's selection holds. */
    fun uniqueKey(): String = id

    /** Host and port of the server; entries that share a server share it. */
    val serverKey: String
        get() = "$address:$port"

    fun tag(): String = serverKey

    /** This config under another name and host, its link rewritten to carry both. */
    fun edited(name: String, address: String): VLESSConfig {
        val rest = link.substringAfter("://")
        val end = rest.indexOfFirst { it in "/?#" }.takeIf { it >= 0 } ?: rest.length
        val host = if (':' in address) "[$address]" else address
        val relinked = link.substringBefore("://") + "://" + rest.substring(0, end).substringBeforeLast('@') + "@$host:$port" +
            rest.substring(end).substringBefore('#') + "#" + URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
        return copy(name = name, address = address, link = relinked)
    }

    companion object {
        /** Parses one link, or returns null when it is not a config link of a known scheme. */
        fun parse(link: String, subscriptionId: String? = null): VLESSConfig? {
            val text = link.trim()
            val protocol = ProxyProtocol.fromScheme(text.substringBefore("://", "")) ?: return null
            val uri = runCatching { URI(text) }.getOrNull() ?: return null
            val host = uri.host?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotBlank() } ?: return null
            val user = uri.rawUserInfo?.takeIf { it.isNotBlank() } ?: return null
            if (uri.port !in 1..65535) return null
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
                decode(part.substringBefore('=')) to decode(part.substringAfter('=', ""))
            }
            val name = uri.rawFragment?.let(::decode)?.takeIf { it.isNotBlank() } ?: "$host:${uri.port}"
            return VLESSConfig(
                id = UUID.nameUUIDFromBytes("${subscriptionId.orEmpty()}|$text".toByteArray()).toString(),
                name = name,
                protocol = protocol,
                address = host,
                port = uri.port,
                userInfo = decode(user),
                query = query,
                link = text,
                subscriptionId = subscriptionId,
            )
        }

        /** Parses a block of links, one per line, given plain or base64-encoded; bad lines are skipped. */
        fun parseList(text: String, subscriptionId: String? = null): List<VLESSConfig> {
            val body = if (text.contains("://")) text else decodeBase64(text) ?: text
            return body.lines().mapNotNull { parse(it, subscriptionId) }
        }

        private fun decodeBase64(text: String): String? {
            val compact = text.filterNot { it.isWhitespace() }
            val padded = compact.padEnd((compact.length + 3) / 4 * 4, '=')
            return runCatching { String(Base64.getDecoder().decode(padded)) }
                .recoverCatching { String(Base64.getUrlDecoder().decode(padded)) }
                .getOrNull()
        }

        private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)
    }
}
