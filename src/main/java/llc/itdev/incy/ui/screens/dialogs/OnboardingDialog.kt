/*
 * Shows the first-start welcome as a Material 3 AlertDialog and passes the person's choice to
 * onResult. The dialog holds no state of its own, so the caller decides whether it stays shown
 * after a result.
 */
package llc.itdev.incy.ui.screens.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The first-start welcome. Accept ("Import a config") reports true, Skip (or dismissing the
 * dialog) reports false.
 */
@Composable
fun OnboardingDialog(onResult: (accepted: Boolean) -> Unit) {
    // A dismiss request, such as a click outside the dialog, reports the same false as Skip.
    AlertDialog(
        onDismissRequest = { onResult(false) },
        title = { Text("Welcome to INCY") },
        text = {
            Text(
                "INCY connects through your VLESS, Trojan or Shadowsocks servers. " +
                    "Import a config link to get started, or add a subscription later.",
            )
        },
        confirmButton = {
            Button(onClick = { onResult(true) }) { Text("Import a config") }
        },
        dismissButton = {
            TextButton(onClick = { onResult(false) }) { Text("Skip") }
        },
    )
}
