package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The elevated logon task ("INCY Startup"), managed with schtasks.exe and TaskSchedulerXml's
 * definition, and the plain per-user task ("INCY Autostart") that older versions created and that
 * is now only detected and removed.
 */
class LegacyStartupTask : ScheduledTask {
    override fun matches(launcher: String): Boolean = runCatching {
        val (code, xml) = schtasks("/Query", "/TN", TASK, "/XML")
        val user = currentUser()
        // Task Scheduler may report the user by SID or by its DOMAIN\name.
        code == 0 && TaskSchedulerXml.matches(xml.substring(xml.indexOf('<')), user.sidString, launcher) {
            it == user.sidString || it.equals(user.fqn, ignoreCase = true)
        }
    }.getOrDefault(false)

    override fun canElevateUser(): Boolean = WindowsElevation.isElevated() || runCatching {
        // A filtered UAC token still lists Administrators, as a deny-only group.
        Advapi32Util.getCurrentUserGroups().any { it.sidString == ADMINISTRATORS }
    }.getOrDefault(false)

    override fun install(launcher: String, allowPrompt: Boolean) {
        val xml = TaskSchedulerXml.create(currentUser().sidString, launcher)
        val file = File.createTempFile("incy-task-", ".xml")
        try {
            // Task Scheduler reads the definition as UTF-16 with a byte order mark.
            file.writeText("\uFEFF" + xml, Charsets.UTF_16LE)
            elevated(allowPrompt, "/Create", "/TN", TASK, "/XML", file.absolutePath, "/F")
        } finally {
            file.delete()
        }
    }

    override fun remove() {
        if (schtasks("/Query", "/TN", TASK).first != 0) return
        // An elevated task can only be deleted elevated, so disabling may prompt.
        elevated(true, "/Delete", "/TN", TASK, "/F")
    }

    fun legacyExists(): Boolean = runCatching { schtasks("/Query", "/TN", LEGACY_TASK).first == 0 }.getOrDefault(false)

    fun removeLegacy() {
        val (code, output) = schtasks("/Delete", "/TN", LEGACY_TASK, "/F")
        check(code == 0) { "Windows did not remove the old INCY startup task: ${output.trim()}" }
    }

    /** Runs schtasks in this process's token, or through a UAC prompt when that is allowed. */
    private fun elevated(allowPrompt: Boolean, vararg args: String) {
        if (WindowsElevation.isElevated()) {
            val (code, output) = schtasks(*args)
            check(code == 0) { "Task Scheduler refused the INCY startup task: ${output.trim()}" }
            return
        }
        check(allowPrompt) { "Administrator rights are needed to change the INCY startup task" }
        val info = ShellAPI.SHELLEXECUTEINFO().apply {
            // SEE_MASK_NOCLOSEPROCESS keeps the process handle for the wait below.
            fMask = 0x40
            lpVerb = "runas"
            lpFile = "schtasks.exe"
            lpParameters = args.joinToString(" ") { "\"$it\"" }
            nShow = 0
        }
        info.cbSize = info.size()
        check(Shell32.INSTANCE.ShellExecuteEx(info) && info.hProcess != null) {
            "Windows did not run the elevated startup task change"
        }
        try {
            Kernel32.INSTANCE.WaitForSingleObject(info.hProcess, 60_000)
            val code = IntByReference()
            check(Kernel32.INSTANCE.GetExitCodeProcess(info.hProcess, code) && code.value == 0) {
                "Task Scheduler refused the INCY startup task (exit ${code.value})"
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(info.hProcess)
        }
    }

    private fun schtasks(vararg args: String): Pair<Int, String> {
        val process = ProcessBuilder(listOf("schtasks.exe") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(30, TimeUnit.SECONDS)) { "schtasks did not finish" }
        return process.exitValue() to output
    }

    /** The user this process runs as; the task is bound to its SID. */
    private fun currentUser(): Advapi32Util.Account {
        val token = WinNT.HANDLEByReference()
        check(Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_QUERY, token)) {
            "Could not read the current Windows user"
        }
        return try {
            Advapi32Util.getTokenAccount(token.value)
        } finally {
            Kernel32.INSTANCE.CloseHandle(token.value)
        }
    }

    companion object {
        private const val TASK = "INCY Startup"
        private const val LEGACY_TASK = "INCY Autostart"
        private const val ADMINISTRATORS = "S-1-5-32-544"

        /** The SID goes into the task XML unescaped, so only the S-1-… digit form passes. */
        fun validateSid(sid: String) {
            require(Regex("""S-1-\d{1,13}(-\d{1,10}){1,15}""").matches(sid)) { "Invalid Windows user SID" }
        }
    }
}
