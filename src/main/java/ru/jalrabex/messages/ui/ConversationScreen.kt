package ru.jalrabex.messages.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.model.SimOption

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
): Unit = TODO()

@Composable
internal fun MessageBubble(
    message: ConversationMessage,
    phoneDetectionEnabled: Boolean,
    linkDetectionEnabled: Boolean,
    showTail: Boolean,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
): Unit = TODO()

@Composable
internal fun SelectableMessageSurfaceContent(message: ConversationMessage): Unit = TODO()
