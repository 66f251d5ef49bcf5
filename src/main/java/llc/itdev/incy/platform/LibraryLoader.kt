package llc.itdev.incy.platform

import java.io.File

/** Points JNA at the native libraries bundled in the app image's resources/bin folder. */
object LibraryLoader {
    /** A run from the build has no resources dir (or no bin in it) and keeps JNA's own search. */
    fun activateIfNeeded() {
        val resources = System.getProperty("compose.application.resources.dir") ?: return
        val bin = File(resources, "bin").takeIf { it.isDirectory } ?: return
        val paths = listOfNotNull(bin.absolutePath, System.getProperty("jna.library.path")?.takeIf { it.isNotBlank() })
        System.setProperty("jna.library.path", paths.distinct().joinToString(File.pathSeparator))
    }
}
