package ru.jalrabex.messages.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import ru.jalrabex.messages.model.ConversationFilter
import ru.jalrabex.messages.model.ConversationSummary

/**
 * Captures the inputs of buildMessagesList so it can run later as the lazy list's content block;
 * each value is forwarded unchanged.
 */
internal class MessagesListBuilder(
    private val showEmpty: Boolean,
    private val conversations: List<ConversationSummary>,
    private val searchState: MutableState<String>,
    private val filterState: MutableState<ConversationFilter>,
    private val onRefresh: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        buildMessagesList(showEmpty, conversations, searchState, filterState, onRefresh, scope)
    }
}
