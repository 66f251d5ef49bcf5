package llc.itdev.incy.service

import llc.itdev.incy.platform.GeoAssets
import llc.itdev.incy.platform.Platform
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * One-time removal of the macOS helper that older versions installed: a LaunchAgent
 * (~/Library/LaunchAgents/llc.itdev.incy.helper.plist) and its files in configDir/helper. The
 * current app does not use it. A marker file in configDir records that the removal is done.
 */
object LegacyHelper {
    private val home: String get() = System.getProperty("user.home")
    private val agent: File get() = File(home, "Library/LaunchAgents/llc.itdev.incy.helper.plist")
    private val helperDir: File get() = File(GeoAssets.configDir, "helper")
    private val staging: File get() = File(GeoAssets.configDir, "helper.removing")
    private val marker: File get() = File(GeoAssets.configDir, ".legacy_helper_migrated")

    /** The helper's files are moved aside first, so a failure leaves nothing the agent could start. */
    fun migrate(): Result<Unit> = runCatching {
        if (!Platform.isMac() || marker.exists()) return@runCatching
        if (helperDir.exists()) check(helperDir.renameTo(staging)) { "Cannot move ${helperDir.path} aside" }
        if (agent.exists()) {
            ProcessBuilder("launchctl", "unload", agent.path).redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS)
            check(agent.delete()) { "Cannot remove ${agent.path}" }
        }
        check(!staging.exists() || staging.deleteRecursively()) { "Cannot remove ${staging.path}" }
        marker.parentFile.mkdirs()
        marker.createNewFile()
    }

    /** After a failed migrate: removes what is left of the moved-aside helper; the next start retries. */
    fun cleanUp() {
        if (staging.exists() && !staging.deleteRecursively()) Logger.warn("Main", "Legacy helper files remain in ${staging.path}")
    }
}
