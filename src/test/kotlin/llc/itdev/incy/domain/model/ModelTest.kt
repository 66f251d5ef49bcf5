/*
 * Exercises the proxy link model through its static parsers and readers: single links per scheme,
 * refusal of malformed links, subscription bodies in plain or Base64 text, the subscription
 * filter, JSON decoding of refresh progress and the shortcut style setting. No state is shared
 * between tests.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.json.Json
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelTest {
    @Test
    fun `each scheme parses into a config`() {
        // The fragment is percent-decoded into the name, so "My%20Server" reads back as "My
        // Server". sni() returns the sni query value, not the host.
        val vless = VLESSConfig.parse("vless://uuid-1@example.com:443?security=tls&sni=cdn.example.org&type=ws#My%20Server")!!
        assertEquals(ProxyProtocol.VLESS, vless.protocol)
        assertEquals("My Server", vless.name())
        assertEquals("example.com", vless.address)
        assertEquals(443, vless.port)
        assertEquals("cdn.example.org", vless.sni())
        // With no sni parameter, sni() falls back to the address, with the brackets around the
        // IPv6 host stripped.
        val trojan = VLESSConfig.parse("trojan://secret@[2001:db8::1]:8443#T")!!
        assertEquals(ProxyProtocol.TROJAN, trojan.protocol)
        assertEquals("2001:db8::1", trojan.sni())
        assertEquals(ProxyProtocol.SHADOWSOCKS, VLESSConfig.parse("ss://YWVzOnB3@10.0.0.1:8388")!!.protocol)
    }

    @Test
    fun `bad links are refused and a base64 block keeps its good lines`() {
        // An unknown scheme, a link with no user part before the @, and a link with no port each
        // yield null rather than an exception.
        assertNull(VLESSConfig.parse("http://example.com:80"))
        assertNull(VLESSConfig.parse("vless://example.com:443"))
        assertNull(VLESSConfig.parse("vless://id@example.com"))
        val block = "vless://a@one.example:443#One\nnot a link\ntrojan://b@two.example:443#Two\n"
        // Trimming the '=' padding means parseList has to accept unpadded Base64 as well as plain
        // text.
        val encoded = Base64.getEncoder().encodeToString(block.toByteArray()).trimEnd('=')
        // The non-link line is dropped and the good lines keep their order. The second argument is
        // set as the subscriptionId on every result.
        assertEquals(listOf("One", "Two"), VLESSConfig.parseList(encoded, "sub").map { it.name() })
        assertTrue(VLESSConfig.parseList(encoded, "sub").all { it.subscriptionId == "sub" })
        assertEquals(listOf("One", "Two"), VLESSConfig.parseList(block).map { it.name() })
    }

    @Test
    fun `subscription filter matches blank, all, id or name`() {
        val sub = Subscription("id-1", "Work", "https://example.com/s")
        assertTrue(matchesFilter(sub, ""))
        assertTrue(matchesFilter(sub, "all"))
        assertTrue(matchesFilter(sub, "id-1"))
        assertTrue(matchesFilter(sub, "Work"))
        assertFalse(matchesFilter(sub, "Home"))
    }

    @Test
    fun `provider refresh progress decodes missing keys as empty progress`() {
        // Every field has a default, so an empty object decodes to the same value as the
        // no-argument constructor.
        assertEquals(ProviderRefreshProgress(), Json.decodeFromString<ProviderRefreshProgress>("{}"))
        val partial = Json.decodeFromString<ProviderRefreshProgress>("""{"pending":{"domain":"a.example"}}""")
        assertEquals("a.example", partial.pending?.domain)
        assertTrue(partial.completedByDomain.isEmpty())
    }

    @Test
    fun `shortcut style reads unknown text as automatic and resolves it per platform`() {
        // Unknown text and null both read as AUTO, which resolves to CMD on a Mac and to CTRL
        // elsewhere. An explicit ctrl stays CTRL even on a Mac.
        assertEquals(ShortcutStyle.AUTO, ShortcutStyle.fromSetting("bogus"))
        assertEquals(ShortcutStyle.CMD, ShortcutStyle.fromSetting("auto").forPlatform(isMac = true))
        assertEquals(ShortcutStyle.CTRL, ShortcutStyle.fromSetting(null).forPlatform(isMac = false))
        assertEquals(ShortcutStyle.CTRL, ShortcutStyle.fromSetting("ctrl").forPlatform(isMac = true))
    }
}
