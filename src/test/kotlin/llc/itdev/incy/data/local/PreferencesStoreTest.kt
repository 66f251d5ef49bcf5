/*
 * Tests PreferencesManager and its JSON store against the files in GeoAssets.configDir: the
 * serializer's round trip, the key names in preferences.json, the fall back to defaults on
 * unparsable text, the shortcut style's normalising and the one-time migrations. Values a test
 * writes stay in those files, so the tests that change shared settings set them back or write what
 * they then read.
 */
package llc.itdev.incy.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.runPreferenceMigrations
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PreferencesStoreTest {
    private val context = Context()
    private val manager = PreferencesManager(context)

    @Test
    fun `the JSON file keeps booleans, strings and sets, and reads numbers as text`() = runBlocking {
        // One key of each kind the store keeps.
        val prefs = mutablePreferencesOf(
            booleanPreferencesKey("b") to true,
            stringPreferencesKey("s") to "text",
            stringSetPreferencesKey("set") to setOf("x", "y"),
        )
        val out = ByteArrayOutputStream()
        JsonPreferencesSerializer.writeTo(prefs, out)
        // Writing then reading must give equal preferences.
        assertEquals(prefs, JsonPreferencesSerializer.readFrom(out.toByteArray().inputStream()))
        // A JSON number comes back as text under a string key, while a JSON boolean stays a
        // boolean.
        val read = JsonPreferencesSerializer.readFrom("""{"ui_scale": 125, "flag": false}""".byteInputStream())
        assertEquals("125", read[stringPreferencesKey("ui_scale")])
        assertEquals(false, read[booleanPreferencesKey("flag")])
    }

    @Test
    fun `settings land in preferences_json under the names Main reads`() = runBlocking {
        manager.setHideDockIconMac(true)
        manager.setUiScale(150)
        val text = File(GeoAssets.configDir, "preferences.json").readText()
        // The pattern allows any spacing around the colon, so pretty printing does not break the
        // check.
        assertTrue(Regex(""""hideDockIconMac"\s*:\s*true""").containsMatchIn(text), text)
        assertEquals(150, manager.uiScaleFlow().first())
        // The settings snapshot reports hideDockIcon from the key written as hideDockIconMac.
        assertTrue(manager.settings().hideDockIcon())
        manager.setHideDockIconMac(false)
    }

    @Test
    fun `text of the wrong kind reads as the default`() = runBlocking {
        // Written straight through the data store, past the manager's setters, so unparsable text
        // reaches the flows.
        context.dataStore.edit {
            it[stringPreferencesKey("ui_scale")] = "large"
            it[stringPreferencesKey("ping_timeout_seconds")] = "soon"
            it[stringPreferencesKey("default_reminder_time")] = "abc"
            it[stringPreferencesKey("theme_mode")] = "PURPLE"
            it[stringPreferencesKey("int_setting")] = "x"
        }
        assertEquals(100, manager.uiScaleFlow().first())
        assertEquals(5, manager.pingTimeoutSecondsFlow().first())
        assertEquals(10, manager.defaultReminderTimeFlow.first())
        // No reminder-enabled key was written, so this checks its unset default alongside the
        // others.
        assertEquals(true, manager.defaultReminderEnabledFlow.first())
        assertEquals(ThemePreference.SYSTEM, manager.themePreferenceFlow.first())
        // PreferencesIntegerFlow gives null, not a default, for the text "x".
        assertEquals(null, PreferencesIntegerFlow(flowOfSnapshot()).first())
    }

    @Test
    fun `a collector class reads its member from the store`() = runBlocking {
        // Lowercase "cmd" reads back as "CMD", and an unknown style reads as "CTRL".
        manager.setShortcutStyle("cmd")
        assertEquals("CMD", manager.shortcutStyleFlow().first())
        manager.setShortcutStyle("unknown")
        assertEquals("CTRL", manager.shortcutStyleFlow().first())
        context.dataStore.edit { it[stringPreferencesKey("get_int_setting")] = "7" }
        // The text "7" under get_int_setting is read back as the number 7.
        assertEquals(7, PrefIntFlow(flowOfSnapshot()).first())
    }

    @Test
    fun `the two migrations run once each`() = runBlocking {
        // These marker files record that each migration has run; deleting them forces the first
        // pass.
        val markers = listOf(".preferred_ip_type_auto_migrated", ".capture_system_dns_on_migrated").map { File(GeoAssets.configDir, it) }
        markers.forEach { it.delete() }
        manager.setPreferredIpType("ipv4")
        manager.setCaptureSystemDns(false)
        // The first run overwrites ipv4 with auto and false with true, and creates both markers.
        runPreferenceMigrations(manager)
        assertEquals("auto", manager.preferredIpTypeFlow().first())
        assertEquals(true, manager.captureSystemDnsFlow().first())
        assertTrue(markers.all { it.exists() })
        manager.setPreferredIpType("ipv4")
        manager.setCaptureSystemDns(false)
        // With the markers present the second run changes nothing, so the values just set remain.
        runPreferenceMigrations(manager)
        assertEquals("ipv4", manager.preferredIpTypeFlow().first())
        assertEquals(false, manager.captureSystemDnsFlow().first())
    }

    /**
     * flowOf emits one snapshot taken when this is called, so it must be called after the edits it
     * should see.
     */
    private fun flowOfSnapshot() = kotlinx.coroutines.flow.flowOf(manager.settings())
}
