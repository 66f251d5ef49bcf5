/*
 * Drives the Servers screen through Compose UI tests: importing, searching, connecting by a click,
 * editing and deleting in bulk. Results are read back from ConfigActions and its stored configs.
 * Stores are cleared and Koin is started before each test, then Koin is stopped and stores cleared
 * after, so every test begins with no configs and a fresh dependency graph.
 */
package llc.itdev.incy.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import llc.itdev.incy.clearStores
import llc.itdev.incy.di.DiModule
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
import llc.itdev.incy.service.TunnelService
import llc.itdev.incy.ui.screens.ConfigDialogs
import llc.itdev.incy.ui.screens.ImportDialog
import llc.itdev.incy.ui.screens.ServersScreen
import llc.itdev.incy.vpn.ConfigActions
import llc.itdev.incy.vpn.ConfigSync
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The Servers screen through the real ConfigActions, ConfigSync and ConfigRepository (configs.json under the test home). */
@OptIn(ExperimentalTestApi::class)
class ServersScreenTest {
    /**
     * The two links sit on separate lines, so one import adds two rows.
     */
    private val links = "vless://id@alpha.example:443#Alpha\ntrojan://pw@beta.example:443#Beta"

    @BeforeTest
    fun setUp() {
        clearStores()
        // startKoin throws when a context is already running, which the stopKoin in tearDown
        // prevents.
        startKoin { modules(DiModule.create()) }
    }

    @AfterTest
    fun tearDown() {
        stopKoin()
        clearStores()
    }

    @Test
    fun `importing two links adds two rows, and the search narrows them`() = runComposeUiTest {
        val actions = get<ConfigActions>(ConfigActions::class.java)
        setContent {
            ServersScreen(actions, get(ConfigSync::class.java), get(SyncViewModel::class.java))
            // The import dialog is composed beside the screen with the same actions, so an import
            // shows up as rows at once.
            ImportDialog(actions) {}
        }
        // The field is located by its "Links" text together with a set-text action, since typing
        // needs an editable node.
        onNode(hasSetTextAction() and hasText("Links")).performTextInput(links)
        onNodeWithText("Import").performClick()
        onNodeWithText("Added 2 config(s)").assertExists()
        onNodeWithText("Alpha").assertExists()
        onNodeWithText("Beta").assertExists()

        // Lower-case "alp" still matches "Alpha", so the search ignores case, and Beta's row
        // leaves the tree.
        onNode(hasSetTextAction() and hasText("Search")).performTextInput("alp")
        onNodeWithText("Alpha").assertExists()
        onNodeWithText("Beta").assertDoesNotExist()
    }

    @Test
    fun `clicking a row connects to it and makes it the selected server`() = runComposeUiTest {
        val actions = get<ConfigActions>(ConfigActions::class.java)
        // Both configs point at loopback ports 1 and 2. The first one is selected before the
        // screen appears, so clicking Two changes the selection.
        actions.onSelectConfig(actions.importLinks("vless://id@127.0.0.1:1#One\nvless://id@127.0.0.1:2#Two").first())
        setContent { ServersScreen(actions, get(ConfigSync::class.java), get(SyncViewModel::class.java)) }
        onNodeWithText("Two").performClick()
        try {
            // CONNECTED and ERROR both count as settled, since only the selection is checked. The
            // finally block stops the tunnel that the click started.
            waitUntil(timeoutMillis = 10_000) { TunnelService.state.value in setOf(ConnectionState.CONNECTED, ConnectionState.ERROR) }
            assertEquals("Two", actions.selectedConfig().value?.name())
        } finally {
            TunnelService.shutdown()
        }
    }

    @Test
    fun `editing a server rewrites its link with the new name and host`() = runComposeUiTest {
        val actions = get<ConfigActions>(ConfigActions::class.java)
        val sync = get<ConfigSync>(ConfigSync::class.java)
        // The SNI equals the host, so the edit shows whether changing the host also changes the
        // SNI.
        actions.importLinks("vless://id@alpha.example:443?sni=alpha.example#Alpha")
        setContent {
            ServersScreen(actions, sync, get(SyncViewModel::class.java))
            ConfigDialogs(actions, sync)
        }
        // The edit button is found by content description because it carries no text.
        onNodeWithContentDescription("Edit").performClick()
        onNode(hasSetTextAction() and hasText("Alpha")).performTextReplacement("New One")
        onNode(hasSetTextAction() and hasText("alpha.example")).performTextReplacement("2001:db8::1")
        onNodeWithText("Save").performClick()
        val edited = VLESSConfig.parse(actions.configs.value.single().link)!!
        // Parsed back from the stored link, the name and address take the new values while the SNI
        // keeps the old host.
        assertEquals(listOf("New One", "2001:db8::1", "alpha.example"), listOf(edited.name(), edited.address, edited.sni()))
    }

    @Test
    fun `selection mode deletes the selected rows at once`() = runComposeUiTest {
        val actions = get<ConfigActions>(ConfigActions::class.java)
        // A Shadowsocks link is appended on its own line, making three rows.
        actions.importLinks(links + "\nss://YWVzOnB3@gamma.example:8388#Gamma")
        setContent {
            ServersScreen(actions, get(ConfigSync::class.java), get(SyncViewModel::class.java))
        }
        // In selection mode a row click marks the row instead of connecting.
        onNodeWithText("Select").performClick()
        onNodeWithText("Alpha").performClick()
        onNodeWithText("Gamma").performClick()
        // Both marked rows go in one action, and the stored list keeps only Beta.
        onNodeWithText("Delete selected").performClick()
        onNodeWithText("Alpha").assertDoesNotExist()
        onNodeWithText("Gamma").assertDoesNotExist()
        onNodeWithText("Beta").assertExists()
        assertEquals(listOf("Beta"), actions.configs.value.map { it.name() })
    }
}
