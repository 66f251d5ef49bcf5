package llc.itdev.incy.platform

/** The one OS check, read from os.name. */
object Platform {
    private val os: String get() = System.getProperty("os.name").orEmpty().lowercase()

    fun isWindows(): Boolean = os.contains("win")

    fun isMac(): Boolean = os.contains("mac")

    fun isLinux(): Boolean = !isWindows() && !isMac()
}
