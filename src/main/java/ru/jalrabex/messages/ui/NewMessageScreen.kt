package ru.jalrabex.messages.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalrabex.messages.model.ContactSuggestion
import ru.jalrabex.messages.model.SimOption

@Composable
fun NewMessageScreen(
    initialAddress: String,
    initialBody: String,
    sims: List<SimOption>,
    contactSuggestions: List<ContactSuggestion>,
    isSearchingContacts: Boolean,
    onSearchContacts: (String) -> Unit,
    onClearContactSearch: () -> Unit,
    onBack: () -> Unit,
    onSend: (String, String, Int?, Uri?, (Result<Unit>) -> Unit) -> Unit,
) {
    var address by rememberSaveable { mutableStateOf(initialAddress) }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().imePadding(),
    ) {
        ScreenTopBar(onBack) {
            Text("Новое сообщение", style = MaterialTheme.typography.titleMedium)
        }
        OutlinedTextField(
            value = address,
            onValueChange = {
                address = it
                onSearchContacts(it)
            },
            label = { Text("Кому") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        if (isSearchingContacts) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        // A contact with two numbers gives two suggestions with one id, so the rows take no keys.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(contactSuggestions) { contact ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        address = contact.phone
                        onClearContactSearch()
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ContactAvatar(contact.displayName, contact.photoUri, 40.dp)
                    Column {
                        Text(contact.displayName, style = MaterialTheme.typography.bodyLarge)
                        Text(contact.phone, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        MessageComposer(
            sims,
            onSend = { body, subscriptionId, attachment, onResult ->
                onSend(address.trim(), body, subscriptionId, attachment, onResult)
            },
            initialBody = initialBody,
            canSend = address.isNotBlank(),
            onSent = onBack,
        )
    }
}
