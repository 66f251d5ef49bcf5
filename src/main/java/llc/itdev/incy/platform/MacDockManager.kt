package llc.itdev.incy.platform

import llc.itdev.incy.service.Logger
import java.awt.Taskbar
import javax.imageio.ImageIO

/** The macOS dock: hiding the app's icon, and the icon that follows the selected server. */
object MacDockManager {
    /** Makes the app a UI element (no dock icon); must run before AWT starts. */
    fun hideFromDock() {
        System.setProperty("apple.awt.UIElement", "true")
    }

    /** The dock icon from icons/<serverName>.png, else the app icon. */
    fun updateIcon(serverName: String) {
        runCatching {
            if (!Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) return
            val loader = MacDockManager::class.java.classLoader
            val stream = listOf("icons/$serverName.png", "icons/icon_1.png", "icon.png")
                .firstNotNullOfOrNull(loader::getResourceAsStream) ?: return
            Taskbar.getTaskbar().iconImage = stream.use(ImageIO::read)
        }.onFailure { Logger.warn("Dock", "Dock icon update failed: ${it.message}") }
    }
}
