/*
 * Formats each line as time, level, [tag] and message, writes it to the log file after a
 * successful open() or to stderr while no file is open, and keeps the newest lines in recentLines.
 * Writes, open and close share the object's lock, so lines from several threads do not interleave.
 */
package llc.itdev.incy.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import llc.itdev.incy.platform.GeoAssets
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.time.LocalDateTime

/** The app's log: lines go to incy-app.log in cacheDir once opened, to stderr, and to [recentLines]. */
object Logger {
    /**
     * The 501st line drops the oldest, so recentLines never holds more than 500.
     */
    private const val KEEP = 500
    private var writer: PrintWriter? = null
    private val lines = MutableStateFlow<List<String>>(emptyList())

    val recentLines: StateFlow<List<String>> = lines.asStateFlow()

    @Synchronized
    fun open() {
        // A repeat open keeps the current writer.
        if (writer != null) return
        runCatching {
            GeoAssets.cacheDir.mkdirs()
            // Append mode keeps earlier runs' lines; autoflush pushes each line to the file at
            // once.
            writer = PrintWriter(FileOutputStream(File(GeoAssets.cacheDir, "incy-app.log"), true), true)
        }.onFailure { System.err.println("[Logger] cannot open log file: ${it.message}") }
    }

    fun info(tag: String, message: String) = write("INFO", tag, message)

    fun warn(tag: String, message: String) = write("WARN", tag, message)

    fun error(tag: String, message: String) = write("ERROR", tag, message)

    fun log(tag: String, message: String) = write("INFO", tag, message)

    @Synchronized
    fun close() {
        writer?.close()
        writer = null
    }

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val line = "${LocalDateTime.now()} $level [$tag] $message"
        writer?.println(line)
        if (writer == null) System.err.println(line)
        lines.value = (lines.value + line).takeLast(KEEP)
    }
}
