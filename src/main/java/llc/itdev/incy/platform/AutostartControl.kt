package llc.itdev.incy.platform

import java.io.File

/** Launch at login, registered with the OS. */
interface AutostartControl {
    fun isEnabled(): Boolean

    fun enable()

    fun disable()
}

/**
 * The stored launchAtLogin, read straight from preferences.json as Main reads the dock flag, for
 * start-up code that runs before Koin and PreferencesManager exist.
 */
internal fun storedLaunchAtLogin(): Boolean = runCatching {
    val file = File(GeoAssets.configDir, "preferences.json")
    file.isFile && Regex(""""launch_at_login"\s*:\s*true""").containsMatchIn(file.readText())
}.getOrDefault(false)
