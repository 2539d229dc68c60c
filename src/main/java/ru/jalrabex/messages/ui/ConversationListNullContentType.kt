/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.jalrabex.messages.ui

internal object ConversationListNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
