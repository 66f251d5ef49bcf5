package llc.itdev.incy.platform

/** The elevated logon task that starts INCY for the signed-in user. */
interface ScheduledTask {
    /** True when the installed task runs [launcher] exactly as install would set it up. */
    fun matches(launcher: String): Boolean

    /** True when this user can run elevated (an administrator, even behind UAC's filtered token). */
    fun canElevateUser(): Boolean

    /** Installs the task; [allowPrompt] permits a UAC prompt when this process is not elevated. */
    fun install(launcher: String, allowPrompt: Boolean)

    fun remove()
}
