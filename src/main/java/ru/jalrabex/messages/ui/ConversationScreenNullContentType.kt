/*
 * Content-type function that reads the item at the given index, so an index out of range throws,
 * and otherwise returns null.
 */
package ru.jalrabex.messages.ui

import ru.jalrabex.messages.model.ConversationMessage

internal class ConversationScreenNullContentType(
    private val items: List<ConversationMessage>,
) : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
