package llc.itdev.incy.platform

import com.sun.jna.platform.win32.Advapi32Util

/** Whether this process runs with an elevated (administrator) token; false off Windows. */
object WindowsElevation {
    fun isElevated(): Boolean =
        Platform.isWindows() && runCatching { Advapi32Util.isCurrentProcessElevated() }.getOrDefault(false)
}
