/*
 * Adapts a key lambda that takes a summary into an index-based key function over the captured
 * list; an index out of range throws.
 */
package ru.jalrabex.messages.ui

import ru.jalrabex.messages.model.ConversationSummary

internal class ConversationListKey(
    private val key: (ConversationSummary) -> Any,
    private val items: List<ConversationSummary>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
