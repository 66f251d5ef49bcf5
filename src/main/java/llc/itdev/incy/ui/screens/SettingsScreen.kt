/*
 * Builds the settings form from SettingsViewModel. Each setting is collected as Compose state and
 * drawn by one of three shared controls, SettingSwitch, SettingChoice or SettingText, each passing
 * edits to a view-model setter. Only SettingText keeps its own copy, the typed text; everything
 * else shows what the flows report, so a change appears once the stored value comes back. Platform
 * checks hide switches that apply only to Windows or macOS. SettingChoice and SettingText are
 * internal and are also used by the Routing screen.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import llc.itdev.incy.data.local.ThemePreference
import llc.itdev.incy.platform.Platform
import llc.itdev.incy.ui.viewmodel.SettingsViewModel

/** Every setting a person changes, in one scrolling column; each change is stored at once. */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    val theme by viewModel.themeName().collectAsState()
    val uiScale by viewModel.uiScale().collectAsState()
    val compact by viewModel.compactLayout().collectAsState()
    val highContrast by viewModel.highContrast().collectAsState()
    val autoConnect by viewModel.autoConnectEnabled().collectAsState()
    val closeToTray by viewModel.closeToTray.collectAsState()
    val trayLabels by viewModel.trayLabelsVisible().collectAsState()
    val launchAtLogin by viewModel.launchAtLogin.collectAsState()
    val hideDock by viewModel.hideDockIcon.collectAsState()
    val hideMenuBar by viewModel.hideMenuBarIcon.collectAsState()
    val pingOnLaunch by viewModel.pingOnLaunch.collectAsState()
    val pingMode by viewModel.pingMode.collectAsState()
    val pingTimeout by viewModel.pingTimeoutSeconds.collectAsState()
    val mirrors by viewModel.proxyMirrors.collectAsState()
    val ipType by viewModel.preferredIpType.collectAsState()
    val captureDns by viewModel.captureSystemDns.collectAsState()
    val dynamicDns by viewModel.dynamicDns.collectAsState()
    val proxyPort by viewModel.proxyPort.collectAsState()
    val shortcutStyle by viewModel.shortcutStyle.collectAsState()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Section("Appearance")
        // The choices are ThemePreference names, so setTheme's valueOf receives a valid name from
        // any chip.
        SettingChoice("Theme", ThemePreference.entries.map { it.name }, theme, viewModel::setTheme)
        // Chips and the selection compare as strings, so a stored scale missing from UI_SCALES,
        // such as 80, leaves no chip marked. toInt cannot fail because every chip came from an
        // Int.
        SettingChoice("UI scale (%)", UI_SCALES.map { it.toString() }, uiScale.toString()) { viewModel.setUiScale(it.toInt()) }
        SettingSwitch("Compact layout", compact, viewModel::setCompactLayout)
        SettingSwitch("High contrast", highContrast, viewModel::setHighContrast)

        Section("Window and tray")
        SettingSwitch("Connect automatically on launch", autoConnect, viewModel::setAutoConnectEnabled)
        SettingSwitch("Close to tray", closeToTray, viewModel::setCloseToTray)
        SettingSwitch("Show traffic in the tray tooltip", trayLabels, viewModel::setTrayLabelsVisible)
        // Launch at login is offered only on the two systems for which setLaunchAtLogin picks an
        // autostart control.
        if (Platform.isWindows() || Platform.isMac()) {
            SettingSwitch("Launch at login", launchAtLogin, viewModel::setLaunchAtLogin)
        }
        if (Platform.isMac()) {
            // Both switches appear only on macOS.
            SettingSwitch("Hide dock icon (after restart)", hideDock, viewModel::setHideDockIcon)
            SettingSwitch("Hide menu bar icon (after restart)", hideMenuBar, viewModel::setHideMenuBarIcon)
        }
        // While shortcutStyle still holds its empty default, no chip is marked.
        SettingChoice("Shortcut modifier", listOf("AUTO", "CTRL", "CMD"), shortcutStyle, viewModel::setShortcutStyle)

        Section("Latency")
        SettingSwitch("Ping servers on launch", pingOnLaunch, viewModel::setPingOnLaunch)
        // A stored mode outside this list leaves no chip marked.
        SettingChoice("Ping mode", listOf("tcp", "proxy_get", "proxy_head", "incy"), pingMode, viewModel::setPingMode)
        // Text that is not a whole number above zero is ignored, so typing 0 or clearing the field
        // stores nothing and the last stored value stays. The field keeps showing the typed text
        // while it has focus.
        SettingText("Ping timeout (seconds)", pingTimeout.toString()) { text ->
            text.toIntOrNull()?.takeIf { it > 0 }?.let(viewModel::setPingTimeoutSeconds)
        }
        SettingText("Proxy mirrors (comma-separated URLs)", mirrors, viewModel::setProxyMirrors)

        Section("Network")
        SettingChoice("Preferred IP type", listOf("auto", "ipv4", "ipv6"), ipType, viewModel::setPreferredIpType)
        SettingSwitch("Capture system DNS", captureDns, viewModel::setCaptureSystemDns)
        SettingSwitch("Dynamic DNS", dynamicDns, viewModel::setDynamicDns)
        // Only ports 1 to 65535 are stored. Entries such as 70000 or an empty field are dropped
        // without any message.
        SettingText("Local proxy port", proxyPort.toString()) { text ->
            text.toIntOrNull()?.takeIf { it in 1..65535 }?.let(viewModel::setProxyPort)
        }
    }
}

/**
 * Percent values offered as chips; setUiScale receives the chosen number unchanged.
 */
private val UI_SCALES = listOf(75, 90, 100, 110, 125, 150, 175, 200)

@Composable
private fun Section(title: String) {
    // The top padding adds to the column's 8dp spacing so each section heading stands apart from
    // the setting above.
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** A labelled switch across the row's width; a click anywhere on the row toggles it. */
@Composable
internal fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the whole row handles clicks and reports the Switch role to accessibility
    // services. onChange receives the negated value.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // onCheckedChange is null, so the Switch takes no clicks of its own and only displays the
        // state; the row's toggleable handles every click.
        Switch(checked, onCheckedChange = null)
    }
}

/** A label over one chip per choice; the selected value's chip is marked. */
@Composable
internal fun SettingChoice(label: String, choices: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // onSelect receives the chip's string even when that chip is already selected.
            choices.forEach { choice ->
                FilterChip(selected = choice == selected, onClick = { onSelect(choice) }, label = { Text(choice) })
            }
        }
    }
}

/**
 * A one-line text field that hands on every edit. The typed text is kept while the field has focus,
 * so a stored value arriving late does not overwrite it; otherwise it follows the stored value.
 */
@Composable
internal fun SettingText(label: String, value: String, onChange: (String) -> Unit) {
    // Seeded with the value at first composition; later values arrive through the effect below.
    var text by remember { mutableStateOf(value) }
    var focused by remember { mutableStateOf(false) }
    // The effect runs only when value changes. A value that arrives while the field is focused is
    // skipped, and text catches up only at the next change after focus leaves.
    LaunchedEffect(value) {
        if (!focused) text = value
    }
    // Every keystroke goes to onChange, so callers receive partial input, such as 6 on the way to
    // 65, and must validate it themselves.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onChange(it)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
    )
}
