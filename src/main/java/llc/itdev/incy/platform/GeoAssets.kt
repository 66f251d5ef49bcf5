package llc.itdev.incy.platform

import java.io.File

/**
 * The app's folders, derived from user.home and the XDG variables:
 * configDir holds settings and stores, cacheDir logs and locks (the folder Main's startup trace uses),
 * and the geo folder the engine's routing data.
 */
object GeoAssets {
    private val home: String get() = System.getProperty("user.home")

    val configDir: File
        get() = when {
            Platform.isWindows() -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "incy")
            Platform.isMac() -> File("$home/Library/Application Support/incy")
            else -> File(System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.config", "incy")
        }

    val cacheDir: File
        get() = when {
            Platform.isWindows() -> File(System.getenv("LOCALAPPDATA") ?: "$home\\AppData\\Local", "incy\\cache")
            Platform.isMac() -> File("$home/Library/Caches/incy")
            else -> File(System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.cache", "incy")
        }

    fun getGeoAssetsPath(): String = File(configDir, "geo").absolutePath

    fun ensureDirectories() {
        configDir.mkdirs()
        cacheDir.mkdirs()
        File(getGeoAssetsPath()).mkdirs()
    }
}
