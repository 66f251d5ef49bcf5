package llc.itdev.incy.ui.composables

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by HomeScreen.
 */
object HomeScreenLambdas {

    // Settings icon
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Copy icon
    val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // QR Code icon
    val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Spacer 12dp for LazyColumn items
    val spacer12: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    // Spacer 20dp for LazyColumn items
    val spacer20: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    // Arrow Up icon
    val arrowUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    // Schedule icon
    val scheduleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Schedule,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    // Arrow Down icon
    val arrowDownIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    // Speed icon
    val speedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Description icon
    val descriptionIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Copy icon
    val copyIconAlt: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // QR Code icon
    val qrCodeIconAlt: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    // Empty composable
    val emptyContent: @Composable () -> Unit = {
        // Empty
    }
}
