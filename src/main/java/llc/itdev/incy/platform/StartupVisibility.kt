package llc.itdev.incy.platform

/** Decides whether the main window is shown when the app starts. */
object StartupVisibility {
    /**
     * A launch at login (`--autostart`) starts hidden, but only when a tray icon exists to reopen
     * the window; otherwise the window is the only way in and is shown.
     */
    fun initiallyVisible(args: Array<String>, hiddenMenuBar: Boolean, trayAvailable: Boolean): Boolean =
        !("--autostart" in args && trayAvailable && !hiddenMenuBar)
}
