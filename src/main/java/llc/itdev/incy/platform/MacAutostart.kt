package llc.itdev.incy.platform

import llc.itdev.incy.service.Logger
import java.io.File
import java.nio.file.Files

/**
 * Launch at login on macOS: a LaunchAgent in ~/Library/LaunchAgents that runs the app's launcher
 * with --autostart when the user signs in.
 */
object MacAutostart : AutostartControl {
    private const val LABEL = "llc.itdev.incy"

    private val agent: File
        get() = File(System.getProperty("user.home"), "Library/LaunchAgents/$LABEL.plist")

    override fun isEnabled(): Boolean = agent.isFile

    override fun enable() {
        val plist = checkNotNull(plist()) { "Launch at login needs the installed INCY app" }
        agent.parentFile.mkdirs()
        agent.writeText(plist)
    }

    override fun disable() {
        Files.deleteIfExists(agent.toPath())
    }

    /** Rewrites the agent when launch at login is stored but the agent is missing or points elsewhere. */
    fun restoreOnStartupIfStale() {
        if (!Platform.isMac() || !storedLaunchAtLogin()) return
        runCatching {
            val plist = plist() ?: return
            if (!agent.isFile || agent.readText() != plist) enable()
        }.onFailure { Logger.warn("Autostart", "LaunchAgent restore failed: ${it.message}") }
    }

    /** The agent for the app bundle's launcher; null in a run from the build, which has none. */
    private fun plist(): String? {
        val launcher = System.getProperty("jpackage.app-path")?.takeIf { File(it).isFile } ?: return null
        val escaped = launcher.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0">
            <dict>
              <key>Label</key><string>$LABEL</string>
              <key>ProgramArguments</key><array><string>$escaped</string><string>--autostart</string></array>
              <key>RunAtLoad</key><true/>
            </dict>
            </plist>
        """.trimIndent() + "\n"
    }
}
