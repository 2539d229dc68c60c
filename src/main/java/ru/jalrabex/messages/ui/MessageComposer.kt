/*
 * Provides the composing pieces that the conversation and new-message screens share. ScreenTopBar
 * puts a back button before whatever title content a screen passes in. MessageComposer keeps its
 * own state: the draft body, SIM choice, attachment, in-flight flag and last error. It hands each
 * send to its caller through onSend with a completion callback, then updates that state when the
 * callback reports a Result. displayName finds a readable label for the picked attachment through
 * the content resolver, and copyText puts plain text on the system clipboard.
 */
package ru.jalrabex.messages.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.jalrabex.messages.model.SimOption

/** The bar above both screens: back, then the screen's own title content. */
@Composable
internal fun ScreenTopBar(onBack: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The arrow is a text glyph, so the button's semantics give screen readers a spoken label
        // instead.
        IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Назад" }) {
            Text("←", style = MaterialTheme.typography.titleLarge)
        }
        // Runs inside the Row, so the content can use RowScope modifiers such as weight.
        content()
    }
}

/**
 * Text field, SIM choice, attachment and send, shared by the conversation and the new message.
 * onSend gets the body, the chosen SIM (null: the default SMS SIM) and the attachment; on success
 * the field and the attachment clear and onSent runs, on failure the exception's message shows.
 */
@Composable
internal fun MessageComposer(
    sims: List<SimOption>,
    onSend: (String, Int?, Uri?, (Result<Unit>) -> Unit) -> Unit,
    initialBody: String = "",
    canSend: Boolean = true,
    onSent: () -> Unit = {},
) {
    val context = LocalContext.current
    // Body and SIM choice use rememberSaveable and survive activity recreation; the attachment,
    // sending flag and error below use remember and start over.
    var body by rememberSaveable { mutableStateOf(initialBody) }
    // null means no SIM was picked, and onSend receives it as is.
    var subscriptionId by rememberSaveable { mutableStateOf<Int?>(null) }
    var attachment by remember { mutableStateOf<Uri?>(null) }
    var isSending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // MmsTransport accepts only image, video or audio, so the picker offers nothing else.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) attachment = uri
    }
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Shows the last send failure; pressing send clears it before the next attempt.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // With one SIM or none there is nothing to choose, so no chips appear and subscriptionId
        // stays null.
        if (sims.size > 1) {
            // Until a SIM is tapped, the one marked is the default SMS SIM that null stands for.
            val selected = subscriptionId ?: SubscriptionManager.getDefaultSmsSubscriptionId()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is marked when its id equals the tapped one or, before any tap, the
                // default SMS id; if the default id is not among sims, no chip is marked.
                sims.forEach { sim ->
                    FilterChip(
                        selected = sim.subscriptionId == selected,
                        onClick = { subscriptionId = sim.subscriptionId },
                        label = { Text(sim.label) },
                    )
                }
            }
        }
        attachment?.let { uri ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name lookup queries the content resolver, so it is remembered per URI and
                // not repeated on each recomposition.
                Text(
                    remember(uri) { displayName(context, uri) },
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f, fill = false),
                )
                IconButton(
                    onClick = { attachment = null },
                    modifier = Modifier.semantics { contentDescription = "Удалить вложение" },
                ) { Text("✕") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking again replaces the earlier attachment, while cancelling the picker gives
            // null and keeps it.
            IconButton(
                onClick = { picker.launch(arrayOf("image/*", "video/*", "audio/*")) },
                modifier = Modifier.semantics { contentDescription = "Прикрепить" },
            ) { Text("+", style = MaterialTheme.typography.titleLarge) }
            OutlinedTextField(
                value = body,
                onValueChange = { body = it },
                label = { Text("Сообщение") },
                modifier = Modifier.weight(1f),
            )
            // Sending needs canSend, no send in flight and something to send. A body of only
            // spaces with no attachment leaves the button disabled, while an attachment alone is
            // enough. isSending stays true until onSend's callback runs, which blocks a second
            // tap.
            TextButton(
                enabled = canSend && !isSending && (body.isNotBlank() || attachment != null),
                onClick = {
                    isSending = true
                    error = null
                    onSend(body, subscriptionId, attachment) { result ->
                        isSending = false
                        // On failure the body and attachment stay in place so the user can retry,
                        // and the error falls back to a fixed text when the exception has no
                        // message.
                        result.onSuccess {
                            body = ""
                            attachment = null
                            onSent()
                        }.onFailure { error = it.message ?: "Не удалось отправить сообщение" }
                    }
                },
            ) { Text("Отправить") }
        }
    }
}

/** The name the picker's provider gives the file, else the last segment of its URI. */
private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        // The cursor is closed by use. An empty cursor or a null query falls through to the URI's
        // last path segment, and to an empty string if that is null too.
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()

/**
 * Replaces the clipboard's primary clip with the text, under the given label.
 */
internal fun copyText(context: Context, label: String, text: String) {
    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
}
