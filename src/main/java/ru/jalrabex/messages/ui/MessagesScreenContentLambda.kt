package ru.jalrabex.messages.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import ru.jalrabex.messages.model.ConversationFilter
import ru.jalrabex.messages.model.ConversationSummary

/**
 * Holds every argument of MessagesScreenContent so the screen body can be invoked later as a
 * composable taking a Composer and change flags.
 */
internal class MessagesScreenContentLambda(
    private val searchActive: Boolean,
    private val loading: Boolean,
    private val conversations: List<ConversationSummary>,
    private val query: String,
    private val filter: ConversationFilter,
    private val onQueryChange: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onFilterSelected: (ConversationFilter) -> Unit,
    private val onNewChat: () -> Unit,
    private val onSettings: () -> Unit,
    private val emptyContent: @Composable () -> Unit,
    private val headerContent: @Composable (String) -> Unit,
    private val footerContent: @Composable () -> Unit,
    private val listState: LazyListState,
    private val minIndex: Int,
    private val maxIndex: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match MessagesScreenContent exactly. onBack, onNewChat and onSettings
     * share a type, as do minIndex and maxIndex, so a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        MessagesScreenContent(
            searchActive, loading, conversations, query, filter, onQueryChange, onBack,
            onFilterSelected, onNewChat, onSettings, emptyContent, headerContent, footerContent,
            listState, minIndex, maxIndex, composer, changed
        )
    }
}
