/*
 * Holds prebuilt composable lambdas for the servers screen: vertical spacers for lazy list items,
 * 18dp decorative icons and one empty body. Each public val is created once, when the object is
 * first accessed. It only forwards to a private composable that emits a single Spacer or Icon, so
 * every caller gets the same lambda instance on each recomposition. The spacer vals have a
 * LazyItemScope receiver, so they can be passed straight in as lazy list item content. The icon
 * vals take no receiver and fit any plain composable slot.
 */
package llc.itdev.incy.ui.composables

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Переиспользуемые composable-лямбды экрана серверов: спейсеры и иконки.
 */
object ServersScreenLambdas {

    // Спейсеры для элементов ленивого списка
    val itemSpacerTop: @Composable LazyItemScope.() -> Unit = { itemSpacerTopContent() }
    /**
     * The middle gap is 12dp, smaller than the 16dp top and bottom gaps.
     */
    val itemSpacerMiddle: @Composable LazyItemScope.() -> Unit = { itemSpacerMiddleContent() }
    val itemSpacerBottom: @Composable LazyItemScope.() -> Unit = { itemSpacerBottomContent() }
    /**
     * Compact and tight both give a 10dp gap, but they stay separate vals so each group of call
     * sites can be changed on its own.
     */
    val itemSpacerCompact: @Composable LazyItemScope.() -> Unit = { itemSpacerCompactContent() }
    val itemSpacerTight: @Composable LazyItemScope.() -> Unit = { itemSpacerTightContent() }
    /**
     * Wide gives the largest gap, 20dp.
     */
    val itemSpacerWide: @Composable LazyItemScope.() -> Unit = { itemSpacerWideContent() }

    // Иконки размером 18dp
    val settingsIcon: @Composable () -> Unit = { settingsIconContent() }
    val copyIcon: @Composable () -> Unit = { copyIconContent() }
    val qrCodeIcon: @Composable () -> Unit = { qrCodeIconContent() }
    val speedIcon: @Composable () -> Unit = { speedIconContent() }
    val infoIcon: @Composable () -> Unit = { infoIconContent() }
    val descriptionIcon: @Composable () -> Unit = { descriptionIconContent() }
    /**
     * The second and third copy icons draw the same ContentCopy glyph as copyIcon, and
     * qrCodeSecondIcon draws the same glyph as qrCodeIcon, yet each is its own lambda instance.
     */
    val copySecondIcon: @Composable () -> Unit = { copySecondIconContent() }
    val qrCodeSecondIcon: @Composable () -> Unit = { qrCodeSecondIconContent() }
    val copyThirdIcon: @Composable () -> Unit = { copyThirdIconContent() }

    // Пустое содержимое
    val emptyItemBody: @Composable () -> Unit = { emptyItemBodyContent() }

    /**
     * The public val's LazyItemScope receiver is not passed here, so these spacer functions use
     * nothing from the item scope.
     */
    @Composable
    private fun itemSpacerTopContent() {
        // Only the height is set, so the spacer adds vertical space and has zero width.
        Spacer(modifier = Modifier.height(16.dp))
    }

    @Composable
    private fun itemSpacerMiddleContent() {
        Spacer(modifier = Modifier.height(12.dp))
    }

    @Composable
    private fun itemSpacerBottomContent() {
        // Same 16dp as the top spacer.
        Spacer(modifier = Modifier.height(16.dp))
    }

    @Composable
    private fun itemSpacerCompactContent() {
        Spacer(modifier = Modifier.height(10.dp))
    }

    @Composable
    private fun itemSpacerTightContent() {
        Spacer(modifier = Modifier.height(10.dp))
    }

    @Composable
    private fun itemSpacerWideContent() {
        Spacer(modifier = Modifier.height(20.dp))
    }

    /**
     * Every icon function has this shape: a fixed 18dp size and a null contentDescription. The
     * null marks the icon as decorative, so accessibility services skip it and nearby content has
     * to carry its meaning.
     */
    @Composable
    private fun settingsIconContent() {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun copyIconContent() {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun qrCodeIconContent() {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun speedIconContent() {
        Icon(
            imageVector = Icons.Default.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun infoIconContent() {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun descriptionIconContent() {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun copySecondIconContent() {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun qrCodeSecondIconContent() {
        Icon(
            imageVector = Icons.Default.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun copyThirdIconContent() {
        // Same output as copyIconContent and copySecondIconContent.
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Emits no UI nodes, so a slot filled with this body takes no space.
     */
    @Composable
    private fun emptyItemBodyContent() {
        // Ничего не отображает
    }
}
