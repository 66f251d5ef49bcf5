package llc.itdev.incy.platform

import java.io.File

/** Facts about the Linux desktop session that decide how the tray icon is shown. */
object LinuxSession {
    /** True in a Wayland session, where the JVM's own tray icon does not work. */
    fun isWayland(): Boolean =
        System.getenv("XDG_SESSION_TYPE").equals("wayland", ignoreCase = true) ||
            !System.getenv("WAYLAND_DISPLAY").isNullOrBlank()

    /** True when python3 is on the PATH, to run the Wayland tray helper. */
    fun pythonAvailable(): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .any { it.isNotBlank() && File(it, "python3").canExecute() }
}
