/*
 * Keeps INCY starting at Windows login through either a Run registry value or, when one is
 * supplied, a scheduled task. Each change is verified by reading it back, and a failed check
 * throws. At most one mechanism is left active after enableTask or enableRun succeeds. isEnabled
 * accepts the task, the Run value or a legacy entry.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.Logger

class WindowsAutostart(
    private val value: RegistryValue,
    private val resolveLauncher: () -> String?,
    private val legacyExists: () -> Boolean,
    private val deleteLegacy: () -> Unit,
    private val task: ScheduledTask? = null,
    private val isAdministrator: () -> Boolean = { false },
) : AutostartControl {
    // The launcher is quoted and given --autostart, so "C:\Apps\incy.exe" yields a 30-character
    // command. Quotes and NUL are rejected, and the 260-character cap applies only to the Run
    // value.
    private fun command(limitForRun: Boolean = true): String {
        val launcher = resolveLauncher()
            ?: throw IllegalStateException("INCY launcher or bundled Java runtime is missing. Reinstall INCY.")
        require(!launcher.contains('"') && !launcher.contains('\u0000')) { "Invalid INCY launcher path" }
        val command = "\"$launcher\" --autostart"
        require(!limitForRun || command.length <= 260) { "INCY startup command exceeds the Windows Run key limit" }
        return command
    }

    @Synchronized
    override fun isEnabled(): Boolean {
        // When the command cannot be built, for example when the launcher is missing or too long,
        // only the task or the legacy entry can count as enabled.
        val expected = runCatching { command() }.getOrNull()
        val expectedLauncher = resolveLauncher()
        return (expectedLauncher != null && task?.matches(expectedLauncher) == true) ||
            (expected != null && value.read() == expected) ||
            legacyExists()
    }

    @Synchronized
    override fun enable() {
        // With a task, the Run value is used only when canElevateUser is false. The legacy entry
        // is deleted only on the no-task path.
        task?.let {
            if (it.canElevateUser()) enableTask(true) else enableRun()
        } ?: run {
            enableRun()
            if (legacyExists()) deleteLegacy()
        }
    }

    private fun enableRun() {
        val command = command()
        if (value.read() != command) value.write(command)
        check(value.read() == command) { "Windows did not save the INCY startup command" }
        Logger.log("Autostart", "Verified Windows startup entry: $command")
    }

    @Synchronized
    override fun disable() {
        task?.remove()
        value.delete()
        check(value.read() == null) { "Windows did not remove the INCY startup command" }
        if (legacyExists()) deleteLegacy()
    }

    @Synchronized
    fun reconcile(requested: Boolean) {
        if (!requested) return
        if (task == null) {
            enable()
            return
        }
        // When the task already matches, only the duplicate Run value is removed. An administrator
        // gets the task installed without a prompt, and anyone else falls back to the Run value.
        val launcher = checkNotNull(resolveLauncher())
        if (task.matches(launcher)) {
            value.delete()
        } else if (isAdministrator()) {
            enableTask(false)
        } else {
            enableRun()
        }
    }

    private fun enableTask(allowPrompt: Boolean) {
        // The call validates the launcher without the Run length cap.
        command(limitForRun = false)
        val launcher = checkNotNull(resolveLauncher())
        checkNotNull(task).install(launcher, allowPrompt)
        check(task.matches(launcher)) { "Windows did not save the elevated INCY startup task" }
        value.delete()
        check(value.read() == null) { "Windows did not remove the duplicate startup command" }
        Logger.log("Autostart", "Verified elevated interactive Windows startup task")
    }

    companion object {
        /** Main, before Koin: re-registers a stored launch at login that Windows no longer has. */
        fun restoreOnStartupIfStale() {
            if (!Platform.isWindows() || !storedLaunchAtLogin()) return
            // Failures are logged as warnings rather than thrown, so startup continues.
            runCatching { if (!WindowsAutostartManager.isEnabled()) WindowsAutostartManager.migrateLegacyEntry(true) }
                .onFailure { Logger.warn("Autostart", "Startup entry restore failed: ${it.message}") }
        }
    }
}
