package llc.itdev.incy.platform

/** Per-OS JVM properties set at start, each only where the launcher did not set it already. */
object PlatformSetup {
    fun configureIfNeeded() {
        when {
            Platform.isWindows() -> {
                // Skiko draws the window; Java2D's own DirectDraw/Direct3D pipelines would only contend with it.
                setIfAbsent("sun.java2d.noddraw", "true")
                setIfAbsent("sun.java2d.d3d", "false")
            }
            Platform.isMac() -> setIfAbsent("apple.laf.useScreenMenuBar", "true")
        }
    }

    private fun setIfAbsent(name: String, value: String) {
        if (System.getProperty(name) == null) System.setProperty(name, value)
    }
}
