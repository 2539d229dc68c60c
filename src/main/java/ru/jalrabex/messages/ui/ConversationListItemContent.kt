/*
 * Renders one conversation row for a lazy list index and binds the click and long-click callbacks
 * to that row's summary.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.jalrabex.messages.model.ConversationSummary

internal class ConversationListItemContent(
    private val items: List<ConversationSummary>,
    private val onConversationClick: (ConversationSummary) -> Unit,
    private val onConversationLongClick: (ConversationSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException; the scope argument is not used.
        val summary = items[index]
        ConversationRow(
            summary,
            { onConversationClick(summary) },
            { onConversationLongClick(summary) },
        )
    }
}
