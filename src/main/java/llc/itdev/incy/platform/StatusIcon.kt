package llc.itdev.incy.platform

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import llc.itdev.incy.domain.model.ConnectionState
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * The window icon for a connection state, scaled to [size] pixels square. Null when disconnected
 * (the server's own icon is shown then) or when the image resource is missing.
 */
fun createStatusIcon(state: ConnectionState, size: Int): Painter? {
    val name =
        when (state) {
            ConnectionState.DISCONNECTED -> return null
            ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> "status_connecting"
            ConnectionState.CONNECTED -> "status_connected"
            ConnectionState.ERROR -> "status_error"
        }
    val bytes =
        Thread.currentThread().contextClassLoader.getResourceAsStream("icons/$name.png")
            ?.use { it.readBytes() } ?: return null
    val surface = Surface.makeRasterN32Premul(size, size)
    surface.canvas.drawImageRect(Image.makeFromEncoded(bytes), Rect.makeWH(size.toFloat(), size.toFloat()))
    return BitmapPainter(surface.makeImageSnapshot().toComposeImageBitmap())
}
