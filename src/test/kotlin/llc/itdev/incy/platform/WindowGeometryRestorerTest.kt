/*
 * Checks how a saved window size and position are brought back given the screen bounds. Arguments
 * read as width, height, x, y. A window that fits is kept as is. One that touches no screen or has
 * a non-finite value gives null. Anything else is resized and moved into the screen it overlaps
 * most.
 */
package llc.itdev.incy.platform

import java.awt.Rectangle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class WindowGeometryRestorerTest {
    /**
     * The primary screen spans x 0 to 1920. The second spans x 1920 to 3200 and y 0 to 1024.
     */
    private val primary = Rectangle(0, 0, 1920, 1040)
    private val second = Rectangle(1920, 0, 1280, 1024)

    @Test
    fun `a window on a screen comes back as saved`() {
        val saved = WindowGeometry(1000f, 700f, 2000f, 100f)
        assertEquals(saved, WindowGeometryRestorer.restore(saved, listOf(primary, second)))
    }

    @Test
    fun `a window on no screen, or an invalid one, is not restored`() {
        // x 4000 starts past the right edge at 3200. With only the primary screen, x 2000 starts
        // past 1920. Either way no screen is touched.
        assertNull(WindowGeometryRestorer.restore(WindowGeometry(1000f, 700f, 4000f, 100f), listOf(primary, second)))
        assertNull(WindowGeometryRestorer.restore(WindowGeometry(1000f, 700f, 2000f, 100f), listOf(primary)))
        assertNull(WindowGeometryRestorer.restore(WindowGeometry(Float.NaN, 700f, 0f, 0f), listOf(primary)))
        assertNull(WindowGeometryRestorer.restore(null, listOf(primary)))
    }

    @Test
    fun `a window too large or hanging over the edge is shrunk and moved inside the screen it overlaps most`() {
        // Example: 2500x1400 at -100,-50 overlaps the primary by 1920x1040 and the second by
        // 480x1024, so the primary wins; the size is capped to 1920x1040 and the origin moved to
        // 0,0. In the next case, 1000x700 at 2500,900 is moved left to 3200-1000=2200 and up to
        // 1024-700=324.
        assertEquals(
            WindowGeometry(1920f, 1040f, 0f, 0f),
            WindowGeometryRestorer.restore(WindowGeometry(2500f, 1400f, -100f, -50f), listOf(primary, second)),
        )
        // Mostly on the second screen, hanging past its right and bottom edges.
        assertEquals(
            WindowGeometry(1000f, 700f, 2200f, 324f),
            WindowGeometryRestorer.restore(WindowGeometry(1000f, 700f, 2500f, 900f), listOf(primary, second)),
        )
    }
}
