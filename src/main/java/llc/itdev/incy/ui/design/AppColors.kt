package llc.itdev.incy.ui.design

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.ui.viewmodel.AppHost

/**
 * The colours beyond the Material scheme: the window [background], the server rows' [accent]
 * (selected) and [inactive] (unselected) tints, and [status], the colour of the current
 * connection state.
 */
data class AppColors(
    val background: Color,
    val accent: Color,
    val inactive: Color,
    val status: Color,
)

val LocalAppColors =
    staticCompositionLocalOf {
        AppColors(Color.White, Color(0xFF1565C0), Color.Gray, Color.Gray)
    }

/** True when the window should use the compact layout (tabs instead of the navigation rail). */
val LocalCompactLayout = compositionLocalOf { false }

/**
 * Provides [LocalAppColors] from the current Material scheme and [appHost]'s connection state.
 * With [highContrast] the scheme itself is replaced by one with black-on-white (or white-on-black)
 * surfaces and text, so every screen gets the stronger contrast.
 */
@Composable
fun ProvideAppColors(appHost: AppHost, highContrast: Boolean, content: @Composable () -> Unit) {
    val connectionState by appHost.connectionState.collectAsState()
    val base = MaterialTheme.colorScheme
    val scheme = if (highContrast) highContrastOf(base) else base
    val colors =
        AppColors(
            background = scheme.background,
            accent = scheme.primary,
            inactive = scheme.onSurfaceVariant,
            status =
                when (connectionState) {
                    ConnectionState.CONNECTED -> Color(0xFF2E7D32)
                    ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> Color(0xFFF9A825)
                    ConnectionState.ERROR -> Color(0xFFC62828)
                    ConnectionState.DISCONNECTED -> scheme.onSurfaceVariant
                },
        )
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalAppColors provides colors, content = content)
    }
}

private fun highContrastOf(scheme: ColorScheme): ColorScheme {
    val dark = scheme.background.luminance() < 0.5f
    val back = if (dark) Color.Black else Color.White
    val front = if (dark) Color.White else Color.Black
    return scheme.copy(
        background = back,
        surface = back,
        surfaceVariant = back,
        onBackground = front,
        onSurface = front,
        onSurfaceVariant = front,
        outline = front,
    )
}
