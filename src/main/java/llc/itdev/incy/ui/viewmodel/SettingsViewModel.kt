package llc.itdev.incy.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.ThemePreference
import llc.itdev.incy.platform.AutostartControl
import llc.itdev.incy.platform.MacAutostart
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.service.Logger
import llc.itdev.incy.service.TunnelService

/**
 * The settings a person changes, each as a StateFlow over PreferencesManager and a setter that
 * stores the new value at once. The flows start eagerly, so Main and the Settings screen read the
 * stored values as soon as the store has loaded; until then they hold the store's own defaults.
 */
class SettingsViewModel(private val preferences: PreferencesManager) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun <T> Flow<T>.state(default: T): StateFlow<T> = stateIn(scope, SharingStarted.Eagerly, default)

    /** Runs a store edit off the caller's thread; a failure is logged, the setting stays as it was. */
    private fun save(name: String, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                Logger.warn("Settings", "Cannot change $name: ${e.message}")
            }
        }
    }

    private val theme = preferences.themePreferenceFlow.map { it.name }.state(ThemePreference.SYSTEM.name)
    private val autoConnect = preferences.autoConnectFlow().state(false)
    private val trayLabels = preferences.trayLabelsVisibleFlow().state(true)
    private val contrast = preferences.highContrastFlow().state(false)
    private val scale = preferences.uiScaleFlow().state(100)
    private val compact = preferences.compactLayoutFlow().state(false)

    val closeToTray = preferences.closeToTrayFlow().state(true)
    val launchAtLogin = preferences.launchAtLoginFlow().state(false)
    val pingOnLaunch = preferences.isPingOnLaunchEnabled().state(false)
    val pingMode = preferences.pingModeFlow().state("tcp")
    val pingTimeoutSeconds = preferences.pingTimeoutSecondsFlow().state(5)
    val proxyMirrors = preferences.proxyMirrorsFlow().state("")
    val preferredIpType = preferences.preferredIpTypeFlow().state("auto")
    val captureSystemDns = preferences.captureSystemDnsFlow().state(false)
    val dynamicDns = preferences.dynamicDnsFlow().state(false)
    val proxyPort = preferences.proxyPortFlow().state(TunnelService.DEFAULT_PORT)

    /** The shortcut modifier in use: the stored style with AUTO resolved for this OS (CTRL or CMD). */
    val shortcutStyle = preferences.shortcutStyleFlow().state("")
    val hideDockIcon = preferences.hideDockIconMacFlow().state(false)
    val hideMenuBarIcon = preferences.hideMenuBarIconMacFlow().state(false)

    /** A [ThemePreference] name. */
    fun themeName(): StateFlow<String> = theme

    fun autoConnectEnabled(): StateFlow<Boolean> = autoConnect

    fun trayLabelsVisible(): StateFlow<Boolean> = trayLabels

    fun highContrast(): StateFlow<Boolean> = contrast

    /** Percent; 100 is the platform's own size. */
    fun uiScale(): StateFlow<Int> = scale

    fun compactLayout(): StateFlow<Boolean> = compact

    fun setTheme(name: String) = save("theme") { preferences.setThemePreference(ThemePreference.valueOf(name)) }

    fun setAutoConnectEnabled(enabled: Boolean) = save("auto-connect") { preferences.setAutoConnect(enabled) }

    fun setCloseToTray(enabled: Boolean) = save("close to tray") { preferences.setCloseToTray(enabled) }

    fun setTrayLabelsVisible(visible: Boolean) = save("tray labels") { preferences.setTrayLabelsVisible(visible) }

    fun setHighContrast(enabled: Boolean) = save("high contrast") { preferences.setHighContrast(enabled) }

    fun setUiScale(percent: Int) = save("UI scale") { preferences.setUiScale(percent) }

    fun setCompactLayout(compact: Boolean) = save("compact layout") { preferences.setCompactLayout(compact) }

    /**
     * Registers or removes the OS launch-at-login entry (Windows and macOS), then stores the
     * setting; when the OS refuses, the stored setting is left as it was.
     */
    fun setLaunchAtLogin(enabled: Boolean) = save("launch at login") {
        val control: AutostartControl? = when {
            Platform.isWindows() -> WindowsAutostartManager
            Platform.isMac() -> MacAutostart
            else -> null
        }
        if (enabled) control?.enable() else control?.disable()
        preferences.setLaunchAtLogin(enabled)
    }

    fun setPingOnLaunch(enabled: Boolean) = save("ping on launch") { preferences.setPingOnLaunch(enabled) }

    /** "tcp", "proxy_get", "proxy_head" or "incy". */
    fun setPingMode(mode: String) = save("ping mode") { preferences.setPingMode(mode) }

    fun setPingTimeoutSeconds(seconds: Int) = save("ping timeout") { preferences.setPingTimeoutSeconds(seconds) }

    fun setProxyMirrors(mirrors: String) = save("proxy mirrors") { preferences.setProxyMirrors(mirrors) }

    /** "auto", "ipv4" or "ipv6". */
    fun setPreferredIpType(type: String) = save("preferred IP type") { preferences.setPreferredIpType(type) }

    fun setCaptureSystemDns(enabled: Boolean) = save("capture system DNS") { preferences.setCaptureSystemDns(enabled) }

    fun setDynamicDns(enabled: Boolean) = save("dynamic DNS") { preferences.setDynamicDns(enabled) }

    fun setProxyPort(port: Int) = save("proxy port") { preferences.setProxyPort(port) }

    /** AUTO, CTRL or CMD. */
    fun setShortcutStyle(style: String) = save("shortcut style") { preferences.setShortcutStyle(style) }

    fun setHideDockIcon(hidden: Boolean) = save("hide dock icon") { preferences.setHideDockIconMac(hidden) }

    fun setHideMenuBarIcon(hidden: Boolean) = save("hide menu bar icon") { preferences.setHideMenuBarIconMac(hidden) }
}
