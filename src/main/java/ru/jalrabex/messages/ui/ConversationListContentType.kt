/*
 * Adapts a content-type lambda that takes a summary into one that takes an index, by looking up
 * each index in the captured list.
 */
package ru.jalrabex.messages.ui

import ru.jalrabex.messages.model.ConversationSummary

internal class ConversationListContentType(
    private val contentType: (ConversationSummary) -> Any?,
    private val items: List<ConversationSummary>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
