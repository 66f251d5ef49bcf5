package llc.itdev.incy.presentation.theme

import androidx.compose.ui.graphics.Color

/** The server rows' tints: [accent] for a selected row's checkbox, [inactive] for an unselected one. */
data class ServerPalette(val accent: Color, val inactive: Color)
