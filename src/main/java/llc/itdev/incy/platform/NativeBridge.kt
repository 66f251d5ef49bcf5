package llc.itdev.incy.platform

import java.io.File

/** Gives JNA a temp folder of the app's own (under cacheDir) to unpack its native stub into. */
object NativeBridge {
    fun configureIfNeeded() {
        if (System.getProperty("jna.tmpdir") != null) return
        val dir = File(GeoAssets.cacheDir, "jna")
        if (dir.isDirectory || dir.mkdirs()) System.setProperty("jna.tmpdir", dir.absolutePath)
    }
}
