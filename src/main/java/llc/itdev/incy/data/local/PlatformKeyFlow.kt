/*
 * Lets a String collector collect Preferences by turning each value's shortcut style setting into
 * the name of a platform-specific style.
 */
package llc.itdev.incy.data.local

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.domain.model.ShortcutStyle
import llc.itdev.incy.platform.Platform

class PlatformKeyFlow(private val downstream: FlowCollector<String>) : FlowCollector<PreferencesManager.Preferences> {
    override suspend fun emit(value: PreferencesManager.Preferences) {
        // Platform.isMac() is checked on every emit, and the style is rebuilt from the setting
        // each time.
        return downstream.emit(ShortcutStyle.fromSetting(value.shortcutStyleSetting()).forPlatform(Platform.isMac()).name)
    }
}
