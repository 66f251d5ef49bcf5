/*
 * Covers launch-time handling: parsing deep links, forwarding a second launch's arguments to the
 * running instance, the staleness rule for geo data files and their download.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import android.content.Context
import llc.itdev.incy.clearStores
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.localHttpServer
import llc.itdev.incy.platform.GeoAssets
import java.io.File
import llc.itdev.incy.data.repository.GeoDownloader
import llc.itdev.incy.domain.model.ProxyProtocol
import java.net.URLEncoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LaunchTest {
    private val link = "trojan://pw@host.example:443?sni=s.example#Name"

    @Test
    fun `deep links carry an encoded import link or a bare config link`() {
        // The config link is URL-encoded inside the link parameter. parse decodes it and returns
        // the configs found.
        val encoded = "incy://import?link=" + URLEncoder.encode(link, Charsets.UTF_8)
        assertEquals(ProxyProtocol.TROJAN, DeepLinkHandler.parse(encoded).single().protocol)
        assertEquals("Name", DeepLinkHandler.parse(link).single().name())
        // A different deep link host, or a missing link parameter, gives an empty list.
        assertTrue(DeepLinkHandler.parse("incy://settings?link=x").isEmpty())
        assertTrue(DeepLinkHandler.parse("incy://import?other=1").isEmpty())
        // normalize keeps only the scheme and host and replaces the rest with an ellipsis, so the
        // password in the user part never shows.
        assertEquals("incy://import/…", DeepLinkHandler.normalize(encoded))
        assertEquals("trojan://host.example/…", DeepLinkHandler.normalize(link))
        assertFalse(DeepLinkHandler.normalize(link).contains("pw"))
    }

    @Test
    fun `a second launch forwards its links to the running instance`() = runBlocking {
        clearStores()
        // The first claim takes the lock and returns true. startListener then accepts arguments
        // from later launches.
        assertTrue(InstanceGate.claimOrForward(emptyArray()))
        InstanceGate.startListener()
        try {
            // The lock is held, so the same gate now acts as the second launch.
            assertFalse(InstanceGate.claimOrForward(arrayOf("--flag", link)))
            // The first event is the link, not the flag before it. withTimeout ends the wait if
            // nothing arrives.
            assertEquals(link, withTimeout(5_000) { InstanceGate.events().first() })
        } finally {
            InstanceGate.release()
        }
    }

    @Test
    fun `geo files are stale when missing or older than a week`() {
        val file = kotlin.io.path.createTempFile().toFile()
        val now = System.currentTimeMillis()
        // Six days is 6*24*3600*1000 = 518,400,000 ms, under a week, so the file is fresh. Eight
        // days is stale, and so is a deleted file.
        file.setLastModified(now - 6L * 24 * 3600 * 1000)
        assertFalse(GeoDownloader.isStale(file, now))
        file.setLastModified(now - 8L * 24 * 3600 * 1000)
        assertTrue(GeoDownloader.isStale(file, now))
        file.delete()
        assertTrue(GeoDownloader.isStale(file, now))
    }

    @Test
    fun `geo data downloads into the geo folder, and a failed download keeps the old file`() = runBlocking {
        var status = 404
        // status is read on every request, so changing the variable switches the server from 404
        // to 200. Every path answers "fresh".
        val server = localHttpServer(status = { status }) { "fresh" }
        val preferences = PreferencesManager(Context())
        try {
            preferences.setGeoBaseUrls("http://127.0.0.1:${server.address.port}/dat")
            val folder = File(GeoAssets.getGeoAssetsPath()).apply { mkdirs() }
            // A modification time of 0 makes the old file stale under the rule above.
            val geoip = File(folder, "geoip.dat").apply { writeText("old"); setLastModified(0) }
            GeoDownloader(preferences).download()
            // The 404 leaves the old content in place.
            assertEquals("old", geoip.readText())
            status = 200
            GeoDownloader(preferences).download()
            assertEquals("fresh", geoip.readText())
            // A successful download writes both geoip.dat and geosite.dat into the geo folder.
            assertEquals("fresh", File(folder, "geosite.dat").readText())
        } finally {
            // Stops the server and resets the base URL setting, so later tests do not reach this
            // server.
            server.stop(0)
            preferences.setGeoBaseUrls("")
        }
    }
}
