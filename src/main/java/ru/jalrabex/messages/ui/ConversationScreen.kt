package ru.jalrabex.messages.ui

import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalrabex.messages.mms.MmsTransport
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.model.MmsAttachment
import ru.jalrabex.messages.model.SimOption
import ru.jalrabex.messages.otp.OtpActionSettings

/** The phone's SIMs, for the bubbles' SIM labels: MessageBubble takes no list of its own. */
private val LocalSims = compositionLocalOf { emptyList<SimOption>() }

@Composable
fun ConversationScreen(
    conversation: ConversationSummary,
    messages: List<ConversationMessage>,
    sims: List<SimOption>,
    isBusy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSend: (String, String, Int?, Uri?, (Result<Unit>) -> Unit) -> Unit,
    onDelete: (ConversationMessage, (Result<Unit>) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val messageMenu = remember { mutableStateOf<ConversationMessage?>(null) }
    var selecting by remember { mutableStateOf<ConversationMessage?>(null) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    val phoneDetection = remember { OtpActionSettings.isPhoneDetectionEnabled(context) }
    val linkDetection = remember { OtpActionSettings.isLinkDetectionEnabled(context) }
    val listState = rememberLazyListState()
    // The thread loads after the first frame, and a new message lands at the end: either way the
    // list moves to the newest one.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding().imePadding(),
    ) {
        ScreenTopBar(onBack) {
            ContactAvatar(conversation.displayName, conversation.photoUri, 40.dp)
            Column {
                Text(conversation.displayName, style = MaterialTheme.typography.titleMedium)
                if (conversation.isKnownContact) {
                    Text(conversation.address, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        (deleteError ?: error)?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        }
        val itemContent = ConversationScreenItemContent(messages, messages, phoneDetection, linkDetection, messageMenu)
        CompositionLocalProvider(LocalSims provides sims) {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().nestedScroll(rememberEdgeImpactHaptics(listState)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            ) {
                items(
                    count = messages.size,
                    key = ConversationScreenItemKey({ _, message -> message.id }, messages),
                    contentType = ConversationScreenNullContentType(messages),
                ) { index -> itemContent(this, index) }
            }
        }
        MessageComposer(sims, onSend = { body, subscriptionId, attachment, onResult ->
            onSend(conversation.address, body, subscriptionId, attachment, onResult)
        })
    }
    messageMenu.value?.let { message ->
        AlertDialog(
            onDismissRequest = { messageMenu.value = null },
            confirmButton = {},
            text = {
                Column {
                    TextButton(onClick = {
                        copyText(context, "Сообщение", message.body)
                        messageMenu.value = null
                    }) { Text("Копировать") }
                    TextButton(onClick = {
                        selecting = message
                        messageMenu.value = null
                    }) { Text("Выделить текст") }
                    TextButton(onClick = {
                        messageMenu.value = null
                        deleteError = null
                        onDelete(message) { result ->
                            deleteError = result.exceptionOrNull()?.let { it.message ?: "Не удалось удалить сообщение" }
                        }
                    }) { Text("Удалить") }
                }
            },
        )
    }
    selecting?.let { message ->
        Dialog(onDismissRequest = { selecting = null }) {
            Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface) {
                SelectableMessageDialogContent({ selecting = null }, message)
            }
        }
    }
}

@Composable
internal fun MessageBubble(
    message: ConversationMessage,
    phoneDetectionEnabled: Boolean,
    linkDetectionEnabled: Boolean,
    showTail: Boolean,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val sims = LocalSims.current
    val outgoing = message.isOutgoing
    val scope = rememberCoroutineScope()
    var downloadError by remember { mutableStateOf<String?>(null) }
    Box(
        modifier.fillMaxWidth(),
        contentAlignment = if (outgoing) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Surface(
            shape = IosMessageBubbleShape(outgoing, showTail),
            color = if (outgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = if (outgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.widthIn(max = 300.dp).combinedClickable(onClick = {}, onLongClick = onLongClick),
        ) {
            // The shape keeps 9 dp on the tail's side, so the text moves in by as much there.
            val tail = if (showTail) 9.dp else 0.dp
            Column(
                Modifier.padding(
                    start = 12.dp + if (outgoing) 0.dp else tail,
                    end = 12.dp + if (outgoing) tail else 0.dp,
                    top = 8.dp,
                    bottom = 8.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                message.attachments.forEach { Attachment(it) }
                if (message.body.isNotEmpty()) Text(message.body)
                if (message.mmsPendingDownload) {
                    OutlinedButton(onClick = {
                        scope.launch {
                            downloadError = withContext(Dispatchers.IO) {
                                runCatching { MmsTransport.download(context.applicationContext, -message.id) }
                            }.exceptionOrNull()?.let { it.message ?: "Не удалось загрузить MMS" }
                        }
                    }) { Text("Загрузить") }
                    downloadError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
                message.otpCode?.let { code ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Код: $code", style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = { copyText(context, "Код", code) }) { Text("Скопировать код") }
                    }
                }
                if (phoneDetectionEnabled) {
                    message.recognizedInformation.phoneNumbers.forEach { phone ->
                        OutlinedButton(
                            onClick = {
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.dialValue}")))
                            },
                            modifier = Modifier.semantics { contentDescription = "Позвонить ${phone.displayValue}" },
                        ) { Text("Позвонить") }
                    }
                }
                if (linkDetectionEnabled) {
                    message.recognizedInformation.links.forEach { link ->
                        OutlinedButton(
                            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.uriValue))) },
                            modifier = Modifier.semantics { contentDescription = "Открыть ссылку ${link.displayValue}" },
                        ) { Text("Открыть ссылку") }
                    }
                }
                // The SIM is named only when the phone has several, and the transfer state only
                // when there is one (sending, failed, delivered).
                val sim = sims.takeIf { it.size > 1 }?.firstOrNull { it.subscriptionId == message.subscriptionId }
                Text(
                    listOfNotNull(messageTime(message.timestamp), sim?.label, message.transferState.ifBlank { null })
                        .joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
internal fun SelectableMessageSurfaceContent(message: ConversationMessage) {
    SelectionContainer {
        Text(message.body, modifier = Modifier.padding(16.dp))
    }
}

/** An image shows itself once decoded from its content URI; other files are a chip that opens them. */
@Composable
private fun Attachment(attachment: MmsAttachment) {
    val context = LocalContext.current
    val uri = Uri.parse(attachment.uri)
    // Null while loading; then the bitmap, or null inside for a file that is no image or does not decode.
    val image by produceState<Result<ImageBitmap?>?>(null, attachment.uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                if (!attachment.mimeType.startsWith("image/")) return@runCatching null
                decodeContactPhoto(context, attachment.uri)
            }
        }
    }
    val bitmap = image?.getOrNull()
    if (bitmap != null) {
        Image(bitmap, contentDescription = attachment.name, modifier = Modifier.widthIn(max = 240.dp))
    } else if (image != null) {
        OutlinedButton(onClick = {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, attachment.mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }) { Text(attachment.name) }
    }
}

/** Today's messages show the time only; older ones add the day. */
private fun messageTime(timestamp: Long): String =
    SimpleDateFormat(if (DateUtils.isToday(timestamp)) "HH:mm" else "d MMM, HH:mm", Locale.getDefault()).format(Date(timestamp))
