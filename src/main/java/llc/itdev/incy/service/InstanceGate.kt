package llc.itdev.incy.service

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.platform.Platform
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import kotlin.concurrent.thread

/**
 * One running instance: the first launch holds a lock file in cacheDir and listens on a loopback
 * port written beside it; a later launch sends its arguments there and exits. Forwarded links come
 * out of [events], and every forward also asks to show the main window.
 */
object InstanceGate {
    private val lockFile: File get() = File(GeoAssets.cacheDir, "instance.lock")
    private val portFile: File get() = File(GeoAssets.cacheDir, "instance.port")
    private var lock: FileLock? = null
    private var listener: ServerSocket? = null
    private val links = MutableSharedFlow<String>(replay = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val shows = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** True when this process is the instance; false after handing [args] to the running one. */
    @Synchronized
    fun claimOrForward(args: Array<String>): Boolean {
        GeoAssets.cacheDir.mkdirs()
        val channel = RandomAccessFile(lockFile, "rw").channel
        // A lock this process already holds throws here too, and counts as held.
        val acquired = runCatching { channel.tryLock() }.getOrNull()
        if (acquired != null) {
            lock = acquired
            return true
        }
        channel.close()
        // The running instance writes its port just after it starts, so a launch at the same moment waits for it.
        repeat(20) {
            val port = portFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()
            if (port != null && runCatching { forward(port, args) }.isSuccess) return false
            Thread.sleep(100)
        }
        Logger.warn("Instance", "Another instance holds the lock but did not answer")
        return false
    }

    private fun forward(port: Int, args: Array<String>) {
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
            socket.getOutputStream().bufferedWriter().apply {
                args.forEach { write(it.replace('\n', ' ') + "\n") }
                flush()
            }
        }
    }

    /** Accepts forwards from later launches; the port goes to a file beside the lock. */
    fun startListener() {
        val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        listener = server
        portFile.writeText(server.localPort.toString())
        thread(isDaemon = true, name = "InstanceGate") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                runCatching {
                    client.use { it.getInputStream().bufferedReader().readLines() }
                        .filter { it.contains("://") }
                        .forEach { links.tryEmit(it) }
                }
                showMainWindow()
            }
        }
    }

    fun events(): SharedFlow<String> = links

    fun showRequests(): SharedFlow<Unit> = shows

    fun showMainWindow() {
        shows.tryEmit(Unit)
    }

    /** Frees the lock and the port, for a clean exit. */
    @Synchronized
    fun release() {
        runCatching { listener?.close() }
        runCatching { lock?.release(); lock?.channel()?.close() }
        lock = null
        portFile.delete()
    }

    /** Makes incy:// links open this app: a .desktop handler on Linux, HKCU\Software\Classes\incy on Windows; macOS's bundle declares it. */
    fun registerScheme() {
        runCatching {
            val command = launchCommand()
            when {
                Platform.isWindows() -> {
                    val key = "Software\\Classes\\incy"
                    Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "$key\\shell\\open\\command")
                    Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "", "URL:INCY")
                    Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, key, "URL Protocol", "")
                    Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "$key\\shell\\open\\command", "", "$command \"%1\"")
                }
                Platform.isLinux() -> {
                    val home = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.local/share"
                    val desktop = File(home, "applications/incy-url-handler.desktop")
                    desktop.parentFile.mkdirs()
                    desktop.writeText(
                        "[Desktop Entry]\nType=Application\nName=INCY\nExec=$command %u\nNoDisplay=true\n" +
                            "MimeType=x-scheme-handler/incy;\n",
                    )
                    val xdgMime = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "xdg-mime") }.firstOrNull { it.canExecute() }
                    xdgMime?.let { ProcessBuilder(it.path, "default", desktop.name, "x-scheme-handler/incy").start().waitFor() }
                }
            }
        }.onFailure { Logger.warn("Instance", "Scheme registration failed: ${it.message}") }
    }

    /** The packaged launcher, or this JVM with its class path when run from the build. */
    private fun launchCommand(): String {
        System.getProperty("jpackage.app-path")?.let { return "\"$it\"" }
        val java = ProcessHandle.current().info().command().orElse("java")
        return "\"$java\" -cp \"${System.getProperty("java.class.path")}\" llc.itdev.incy.MainKt"
    }
}
