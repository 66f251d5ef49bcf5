/*
 * Controls Windows autostart by delegating to a lazily built WindowsAutostart that writes a
 * registry Run value, checks and removes a legacy startup task, and checks elevation. The launcher
 * it registers comes from getExePath. That lookup tries the jpackage app path, then the running
 * process's command, then this code's own location, accepting only candidates that pass
 * isWindowsAppImage. When none qualifies, it logs a warning and returns null.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.Logger
import java.io.File

/**
 * Windows autostart through the registry Run entry, with handling of the legacy startup task.
 */
object WindowsAutostartManager : AutostartControl {
    private val startupTask by lazy { LegacyStartupTask() }

    /**
     * Built on first use, so the startup task and registry wrapper are not created until autostart
     * is queried or changed; getExePath is passed as a reference and is not called here.
     */
    private val registration by lazy {
        WindowsAutostart(
            value = WindowsRunRegistry(),
            resolveLauncher = WindowsAutostartManager::getExePath,
            legacyExists = { startupTask.legacyExists() },
            deleteLegacy = { startupTask.removeLegacy() },
            task = startupTask,
            isAdministrator = WindowsElevation::isElevated,
        )
    }

    override fun isEnabled(): Boolean = registration.isEnabled()

    override fun enable() = registration.enable()

    override fun disable() = registration.disable()

    fun migrateLegacyEntry(requested: Boolean) {
        registration.reconcile(requested)
    }

    internal fun getExePath(): String? {
        // The jpackage property is used only when it names an app image; otherwise the search
        // moves on.
        System.getProperty("jpackage.app-path")?.let { appPath ->
            val appFile = File(appPath)
            Logger.info("Autostart", "jpackage.app-path=$appPath, exists=${appFile.exists()}")
            if (isWindowsAppImage(appFile)) {
                return appFile.absolutePath
            }
        }
        try {
            val commandPath = ProcessHandle.current().info().command().orElse(null)
            Logger.info("Autostart", "ProcessHandle.command=$commandPath")
            if (commandPath != null) {
                val exe = File(commandPath)
                // The name check ignores case, so INCY.EXE also matches.
                if (exe.name.equals("incy.exe", true) && isWindowsAppImage(exe)) {
                    return exe.absolutePath
                }
                // Checks the executable's own folder and three ancestors; e.g. for
                // ...\app\runtime\bin\java.exe it tries bin, runtime, app, then app's parent.
                var dir = exe.parentFile
                repeat(4) {
                    if (dir != null) {
                        val candidate = File(dir, "incy.exe")
                        if (isWindowsAppImage(candidate)) {
                            return candidate.absolutePath
                        }
                        dir = dir.parentFile
                    }
                }
            }
        } catch (e: Exception) {
        }
        // Reached when the command lookup finds nothing or throws; searches upward from the folder
        // holding this class's code source, again four levels deep.
        try {
            val codePath = this::class.java.protectionDomain.codeSource?.location?.toURI()
            Logger.info("Autostart", "codeSource=$codePath")
            if (codePath != null) {
                var dir = File(codePath).parentFile
                repeat(4) {
                    if (dir != null) {
                        val candidate = File(dir, "incy.exe")
                        if (isWindowsAppImage(candidate)) {
                            return candidate.absolutePath
                        }
                        dir = dir.parentFile
                    }
                }
            }
        } catch (e: Exception) {
        }
        Logger.warn("Autostart", "No bootable incy.exe found \u2014 refusing to write autostart entry")
        return null
    }
}
