package llc.itdev.incy.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.service.Logger
import llc.itdev.incy.service.TunnelService
import llc.itdev.incy.ui.viewmodel.StatsViewModel.Companion.formatBytes
import java.io.File

/**
 * The tray icon with Open, Connect, Auto-connect and Exit. With [labelsVisible] its tooltip shows
 * the connection state and the session's traffic totals, fed by TunnelService's traffic listener.
 * Under Wayland, where the JVM's tray does not work, a Python helper shows the same menu.
 */
@Composable
fun SystemTray(
    applicationScope: ApplicationScope,
    icon: Painter?,
    labelsVisible: Boolean,
    onOpen: () -> Unit,
    onConnect: () -> Unit,
    autoConnect: Boolean,
    onAutoConnectChange: (Boolean) -> Unit,
    onExit: () -> Unit,
) {
    val state by TunnelService.state.collectAsState()
    var totals by remember { mutableStateOf<Pair<Long, Long>?>(null) }
    DisposableEffect(labelsVisible) {
        if (labelsVisible) {
            TunnelService.setTrafficListener { up, down ->
                totals = if (up != null && down != null) up to down else null
            }
        }
        onDispose {
            TunnelService.setTrafficListener(null)
            totals = null
        }
    }
    val label = if (labelsVisible) trayLabel(state, totals) else ""

    if (Platform.isLinux() && LinuxSession.isWayland()) {
        WaylandTray(label, autoConnect, onOpen, onConnect, onAutoConnectChange, onExit)
        return
    }
    applicationScope.Tray(
        icon = icon ?: ColorPainter(Color(0xFF1565C0)),
        tooltip = label.ifEmpty { "INCY" },
        onAction = onOpen,
        menu = {
            Item("Open", onClick = onOpen)
            Item("Connect", onClick = onConnect)
            CheckboxItem("Auto-connect", checked = autoConnect, onCheckedChange = onAutoConnectChange)
            Separator()
            Item("Exit", onClick = onExit)
        },
    )
}

/** "INCY: Connected · ↑ 1.2 MB ↓ 3.4 MB"; the totals are this session's (engine totals less the baseline). */
private fun trayLabel(state: ConnectionState, totals: Pair<Long, Long>?): String {
    val text = "INCY: " + state.name.lowercase().replaceFirstChar { it.uppercase() }
    if (totals == null || state != ConnectionState.CONNECTED) return text
    val (baseUp, baseDown) = TunnelService.baseline.value
    return "$text · ↑ ${formatBytes((totals.first - baseUp).coerceAtLeast(0))} ↓ ${formatBytes((totals.second - baseDown).coerceAtLeast(0))}"
}

/**
 * Runs tray/wayland_tray.py and turns the words it prints (open, connect, autoconnect-on,
 * autoconnect-off, exit) into the callbacks; the label and the auto-connect check go to its stdin.
 * If the helper cannot start or ends on its own, the window is opened, so it is never left hidden
 * with nothing to bring it back.
 */
@Composable
private fun WaylandTray(
    label: String,
    autoConnect: Boolean,
    onOpen: () -> Unit,
    onConnect: () -> Unit,
    onAutoConnectChange: (Boolean) -> Unit,
    onExit: () -> Unit,
) {
    val open by rememberUpdatedState(onOpen)
    val connect by rememberUpdatedState(onConnect)
    val autoConnectChange by rememberUpdatedState(onAutoConnectChange)
    val exit by rememberUpdatedState(onExit)
    val scope = rememberCoroutineScope()
    var helper by remember { mutableStateOf<Process?>(null) }
    DisposableEffect(Unit) {
        val job =
            scope.launch {
                val process = withContext(Dispatchers.IO) { startWaylandHelper() }
                if (process != null) {
                    helper = process
                    val lines = process.inputStream.bufferedReader()
                    while (true) {
                        val word = withContext(Dispatchers.IO) { runCatching { lines.readLine() }.getOrNull() } ?: break
                        when (word.trim()) {
                            "open" -> open()
                            "connect" -> connect()
                            "autoconnect-on" -> autoConnectChange(true)
                            "autoconnect-off" -> autoConnectChange(false)
                            "exit" -> exit()
                        }
                    }
                    helper = null
                }
                Logger.warn("Tray", "Wayland tray helper is not running; showing the window")
                open()
            }
        onDispose {
            job.cancel()
            helper?.destroy()
        }
    }
    LaunchedEffect(helper, label, autoConnect) {
        val process = helper ?: return@LaunchedEffect
        withContext(Dispatchers.IO) {
            runCatching {
                process.outputStream.write("label $label\nautoconnect ${if (autoConnect) "on" else "off"}\n".toByteArray())
                process.outputStream.flush()
            }
        }
    }
}

/** Copies the helper script and the icon out of the resources and starts python3 on them. */
private fun startWaylandHelper(): Process? =
    try {
        val script = resourceToTempFile("tray/wayland_tray.py", ".py")
        val icon = resourceToTempFile("icon.png", ".png")
        ProcessBuilder("python3", script.path, icon.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
    } catch (e: Exception) {
        Logger.warn("Tray", "Wayland tray helper failed to start: ${e.message}")
        null
    }

private fun resourceToTempFile(path: String, suffix: String): File {
    val file = File.createTempFile("incy-tray", suffix).apply { deleteOnExit() }
    val input = Thread.currentThread().contextClassLoader.getResourceAsStream(path) ?: error("missing resource $path")
    input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
    return file
}
