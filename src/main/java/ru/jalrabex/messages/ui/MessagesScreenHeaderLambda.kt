package ru.jalrabex.messages.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import ru.jalrabex.messages.model.ConversationFilter

internal class MessagesScreenHeaderLambda(
    private val scrolled: State<Boolean>,
    private val expanded: Boolean,
    private val elevation: Float,
    private val enabled: Boolean,
    private val filter: ConversationFilter,
    private val onFilterChange: (ConversationFilter) -> Unit,
    private val selected: Boolean,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onClear: () -> Unit,
    private val onSelect: () -> Unit,
    private val first: Int,
    private val last: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match MessagesScreenHeader exactly. onSearch, onClear and onSelect
        // share a type, as do first and last, so a swap still compiles.
        MessagesScreenHeader(
            scrolled, expanded, elevation, enabled, filter, onFilterChange, selected, query,
            onQueryChange, onSearch, onClear, onSelect, first, last, composer, changed
        )
    }
}
