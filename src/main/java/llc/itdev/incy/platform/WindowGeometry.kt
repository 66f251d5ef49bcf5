package llc.itdev.incy.platform

import java.awt.Rectangle

/** The floating window's size and position, in dp, as saved between runs. */
data class WindowGeometry(val width: Float, val height: Float, val x: Float, val y: Float) {
    val isValid: Boolean
        get() = width.isFinite() && height.isFinite() && x.isFinite() && y.isFinite() && width > 0f && height > 0f
}

/** Puts a saved geometry back on the screens that exist now. */
object WindowGeometryRestorer {
    /**
     * Returns the saved geometry on the usable screen area it overlaps most, shrunk to fit that
     * area and moved inside it; null when there is none, it is invalid, or it overlaps no screen
     * (for example a monitor that has since been unplugged).
     */
    fun restore(saved: WindowGeometry?, screenBounds: List<Rectangle>): WindowGeometry? {
        if (saved == null || !saved.isValid) return null
        val screen = screenBounds.filter { overlap(saved, it) > 0f }.maxByOrNull { overlap(saved, it) } ?: return null
        val width = saved.width.coerceAtMost(screen.width.toFloat())
        val height = saved.height.coerceAtMost(screen.height.toFloat())
        return WindowGeometry(
            width = width,
            height = height,
            x = saved.x.coerceIn(screen.x.toFloat(), screen.x + screen.width - width),
            y = saved.y.coerceIn(screen.y.toFloat(), screen.y + screen.height - height),
        )
    }

    private fun overlap(geometry: WindowGeometry, screen: Rectangle): Float {
        val w = minOf(geometry.x + geometry.width, screen.x + screen.width.toFloat()) - maxOf(geometry.x, screen.x.toFloat())
        val h = minOf(geometry.y + geometry.height, screen.y + screen.height.toFloat()) - maxOf(geometry.y, screen.y.toFloat())
        return if (w > 0f && h > 0f) w * h else 0f
    }
}
