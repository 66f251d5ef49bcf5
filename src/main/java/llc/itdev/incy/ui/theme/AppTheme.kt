/*
 * Picks one of two fixed Material 3 colour schemes, light or dark, from a stored theme name and
 * wraps the given content in it. Only primary and secondary are set, so every other colour role
 * keeps the library's default for that scheme.
 */
package llc.itdev.incy.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import llc.itdev.incy.data.local.ThemePreference

private val LightColors =
    lightColorScheme(
        primary = Color(0xFF1565C0),
        secondary = Color(0xFF00796B),
    )

private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF90CAF9),
        secondary = Color(0xFF80CBC4),
    )

/**
 * The Material 3 theme for a stored [ThemePreference] name: LIGHT, DARK, or SYSTEM (and any
 * unknown name), which follows the OS.
 */
@Composable
fun AppTheme(themeName: String, content: @Composable () -> Unit) {
    val dark =
        when (ThemePreference.entries.firstOrNull { it.name.equals(themeName, ignoreCase = true) }) {
            ThemePreference.LIGHT -> false
            ThemePreference.DARK -> true
            else -> isSystemInDarkTheme()
        }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
