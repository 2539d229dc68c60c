/*
 * Renders one message bubble for a lazy list index and decides from the following message whether
 * this bubble closes a group. A group end gets a tail and 9 dp bottom padding, and any other
 * bubble gets 3 dp. A long press stores the message in the shared messageMenu state.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.jalrabex.messages.model.ConversationMessage

internal class ConversationScreenItemContent(
    private val items: List<ConversationMessage>,
    private val messages: List<ConversationMessage>,
    private val phoneDetectionEnabled: Boolean,
    private val linkDetectionEnabled: Boolean,
    private val messageMenu: MutableState<ConversationMessage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The current message comes from items, but its neighbour comes from messages at index +
        // 1. getOrNull returns null for the last index, so the final message always ends a group.
        // For example, an outgoing message at 0 ms followed by another outgoing one at 120_000 ms
        // stays grouped, while one at 120_001 ms ends the group.
        val next = messages.getOrNull(index + 1)
        // A group ends unless the next message is from the same side within two minutes.
        val isGroupEnd = next == null ||
            next.isOutgoing != message.isOutgoing ||
            next.timestamp - message.timestamp > 120_000L
        MessageBubble(
            message = message,
            phoneDetectionEnabled = phoneDetectionEnabled,
            linkDetectionEnabled = linkDetectionEnabled,
            showTail = isGroupEnd,
            onLongClick = { messageMenu.value = message },
            modifier = Modifier.padding(bottom = if (isGroupEnd) 9.dp else 3.dp),
        )
    }
}
