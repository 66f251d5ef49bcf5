/*
 * The window starts hidden only when the --autostart argument is present, a tray is available and
 * the hidden menu bar setting is off. Any other combination shows it.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartupVisibilityTest {
    @Test
    fun `only a launch at login with a tray to reopen the window starts hidden`() {
        val autostart = arrayOf("--autostart")
        assertFalse(StartupVisibility.initiallyVisible(autostart, hiddenMenuBar = false, trayAvailable = true))
        assertTrue(StartupVisibility.initiallyVisible(emptyArray(), hiddenMenuBar = false, trayAvailable = true))
        assertTrue(StartupVisibility.initiallyVisible(autostart, hiddenMenuBar = false, trayAvailable = false))
        assertTrue(StartupVisibility.initiallyVisible(autostart, hiddenMenuBar = true, trayAvailable = true))
    }
}
