/*
 * Drives the Settings screen over a real preferences store: it reads the close-to-tray value,
 * clicks its switch, and waits until the store holds the opposite value.
 */
package llc.itdev.incy.ui

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.ui.screens.SettingsScreen
import llc.itdev.incy.ui.viewmodel.SettingsViewModel
import kotlin.test.Test

/** The Settings screen stores a switched setting at once, in the store the window reads it from. */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @Test
    fun togglingCloseToTrayStoresIt() = runComposeUiTest {
        val preferences = PreferencesManager(Context())
        // The expected value is the opposite of whatever the store holds now, so the test passes
        // from either starting state.
        val before = runBlocking { preferences.closeToTrayFlow().first() }
        val viewModel = SettingsViewModel(preferences)
        // Waiting for the view model to report the stored value means the click toggles that value
        // and not an initial default.
        waitUntil { viewModel.closeToTray.value == before }
        setContent { SettingsScreen(viewModel) }

        onNodeWithText("Close to tray").performClick()

        // The store itself is polled, not the view model, for up to five seconds, because the
        // write completes after the click returns.
        waitUntil(timeoutMillis = 5_000) { runBlocking { preferences.closeToTrayFlow().first() } == !before }
    }
}
