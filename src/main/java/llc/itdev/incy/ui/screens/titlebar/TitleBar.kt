/*
 * Draws a 36 dp title bar for a window without system decorations, inside the frame's
 * WindowDraggableArea, so pressing and dragging on the bar moves the window. The three buttons act
 * by writing to the shared WindowState. Minimize sets isMinimized, the middle button switches
 * placement between Maximized and Floating, and close is left to the caller.
 */
package llc.itdev.incy.ui.screens.titlebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.Minimize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

/**
 * The title bar of Windows' undecorated window: dragging it moves the window, and its buttons
 * minimize, maximize or restore, and close (through [onClose], which may hide to the tray).
 */
@Composable
fun TitleBar(frameWindowScope: FrameWindowScope, windowState: WindowState, onClose: () -> Unit) {
    // Read during composition, so the middle button's icon, label and action follow the placement
    // seen at each recomposition.
    val maximized = windowState.placement == WindowPlacement.Maximized
    frameWindowScope.WindowDraggableArea {
        Row(
            Modifier.fillMaxWidth().height(36.dp).background(MaterialTheme.colorScheme.surfaceVariant),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "INCY",
                Modifier.padding(start = 12.dp).weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            TitleButton(Icons.Filled.Minimize, "Minimize") { windowState.isMinimized = true }
            // While maximized the button shows FilterNone labelled Restore and sets Floating;
            // otherwise it shows CropSquare labelled Maximize and sets Maximized.
            TitleButton(if (maximized) Icons.Filled.FilterNone else Icons.Filled.CropSquare, if (maximized) "Restore" else "Maximize") {
                windowState.placement = if (maximized) WindowPlacement.Floating else WindowPlacement.Maximized
            }
            // This button only calls onClose; whether the window hides or the app exits is up to
            // the caller.
            TitleButton(Icons.Filled.Close, "Close", onClose)
        }
    }
}

@Composable
private fun TitleButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The 36 dp button matches the bar's height, so its click area spans the bar, with a 16 dp
    // icon inside.
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(16.dp))
    }
}
