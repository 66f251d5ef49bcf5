package llc.itdev.incy.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import llc.itdev.incy.clearStores
import llc.itdev.incy.di.DiModule
import llc.itdev.incy.presentation.viewmodel.SyncViewModel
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
    private val links = "vless://id@alpha.example:443#Alpha\ntrojan://pw@beta.example:443#Beta"

    @BeforeTest
    fun setUp() {
        clearStores()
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
            ImportDialog(actions) {}
        }
        onNode(hasSetTextAction() and hasText("Links")).performTextInput(links)
        onNodeWithText("Import").performClick()
        onNodeWithText("Added 2 config(s)").assertExists()
        onNodeWithText("Alpha").assertExists()
        onNodeWithText("Beta").assertExists()

        onNode(hasSetTextAction() and hasText("Search")).performTextInput("alp")
        onNodeWithText("Alpha").assertExists()
        onNodeWithText("Beta").assertDoesNotExist()
    }

    @Test
    fun `selection mode deletes the selected rows at once`() = runComposeUiTest {
        val actions = get<ConfigActions>(ConfigActions::class.java)
        actions.importLinks(links + "\nss://YWVzOnB3@gamma.example:8388#Gamma")
        setContent {
            ServersScreen(actions, get(ConfigSync::class.java), get(SyncViewModel::class.java))
        }
        onNodeWithText("Select").performClick()
        onNodeWithText("Alpha").performClick()
        onNodeWithText("Gamma").performClick()
        onNodeWithText("Delete selected").performClick()
        onNodeWithText("Alpha").assertDoesNotExist()
        onNodeWithText("Gamma").assertDoesNotExist()
        onNodeWithText("Beta").assertExists()
        assertEquals(listOf("Beta"), actions.configs.value.map { it.name() })
    }
}
