/*
 * Renders the Subscriptions screen: a URL field and Add button above a lazy list of subscription
 * rows, all driven by SubscriptionsViewModel. The list and the add error are collected as state,
 * while the typed URL lives only in this composable's remembered state. Add hands the text to the
 * view model, which stores it, starts a fetch through ConfigSync and reports success. Refresh and
 * delete on a row go straight to the view model with that row's subscription or id.
 */
package llc.itdev.incy.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.ui.viewmodel.SubscriptionsViewModel
import java.text.DateFormat
import java.util.Date

/** Add a subscription by URL; each row shows its name, URL and last update, with refresh and delete. */
@Composable
fun SubscriptionsScreen(viewModel: SubscriptionsViewModel) {
    val subscriptions by viewModel.subscriptions.collectAsState()
    val error by viewModel.error.collectAsState()
    // Kept with remember, so the typed text survives recomposition but is lost once the screen
    // leaves composition.
    var url by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("Subscription URL") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { message -> { Text(message) } },
                modifier = Modifier.weight(1f),
            )
            // The field is cleared only when add returns true; a refused URL stays in place for
            // correction while the error appears below it.
            Button(onClick = { if (viewModel.add(url)) url = "" }) { Text("Add") }
        }
        // The empty-list message sits above the LazyColumn, which is still composed with no items.
        if (subscriptions.isEmpty()) Text("No subscriptions yet.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keying by id keeps each row's composed state tied to its subscription as rows are
            // added or deleted; ids must be unique within the list, since Compose rejects
            // duplicate keys.
            items(subscriptions, key = { it.id }) { subscription ->
                SubscriptionRow(subscription, { viewModel.refresh(subscription) }, { viewModel.delete(subscription.id) })
            }
        }
    }
}

@Composable
private fun SubscriptionRow(subscription: Subscription, onRefresh: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(subscription.name, style = MaterialTheme.typography.titleSmall)
            // Long URLs are cut to one line with an ellipsis, so the row keeps its height and the
            // buttons keep their place.
            Text(subscription.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // updatedAt is read as epoch milliseconds; 0 or below shows "Not fetched yet", and a
            // positive value is formatted in the default locale's date-time style.
            Text(
                if (subscription.updatedAt > 0) "Updated ${DateFormat.getDateTimeInstance().format(Date(subscription.updatedAt))}" else "Not fetched yet",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh") }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
    }
}
