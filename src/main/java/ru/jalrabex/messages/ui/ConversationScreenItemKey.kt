/*
 * Adapts a key lambda that takes both the index and the message into an index-only key function
 * over the captured list.
 */
package ru.jalrabex.messages.ui

import ru.jalrabex.messages.model.ConversationMessage

internal class ConversationScreenItemKey(
    private val key: (Int, ConversationMessage) -> Any,
    private val items: List<ConversationMessage>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
