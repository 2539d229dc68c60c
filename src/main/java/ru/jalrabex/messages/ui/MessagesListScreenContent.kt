/*
 * Lays out the messages list screen as a full-size Box that holds a body and a frosted header
 * drawn over it. The body is picked by state: a setup card when the SMS role is not held, a
 * centred spinner on a first load with no data, and otherwise the conversation list. Each body
 * variant is marked as a haze source for the same HazeState, so the header can blur whatever
 * scrolls beneath it. The mutable holders are passed in by the caller and shared: the header edits
 * the search text and search flag, and the list writes the conversation picked for the actions
 * menu.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import ru.jalrabex.messages.model.ConversationFilter
import ru.jalrabex.messages.model.ConversationSummary

@Composable
internal fun MessagesListScreenContent(
    insets: PaddingValues,
    isSmsRoleHeld: Boolean,
    hazeState: HazeState,
    headerHeight: Dp,
    isLoading: Boolean,
    conversations: List<ConversationSummary>,
    filtered: List<ConversationSummary>,
    error: String?,
    filter: ConversationFilter,
    onOpenConversation: (ConversationSummary) -> Unit,
    listState: LazyListState,
    collapseFraction: State<Float>,
    expandedHeaderHeight: Dp,
    collapsedHeaderHeight: Dp,
    onRequestSmsRole: () -> Unit,
    searchQuery: MutableState<String>,
    conversationMenu: MutableState<ConversationSummary?>,
    headerHeightPx: MutableIntState,
    useResponsiveHeader: Boolean,
    onFilterSelected: (ConversationFilter) -> Unit,
    isSearchActive: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Branch order matters: the role check comes first, so without the role the setup card
        // shows even while loading or when conversations exist.
        when {
            !isSmsRoleHeld -> {
                Box(
                    Modifier
                        .fillMaxSize()
                        .hazeSource(hazeState)
                        .padding(
                            top = headerHeight,
                            bottom = insets.calculateBottomPadding(),
                        ),
                ) {
                    SetupCard(onRequestSmsRole)
                }
            }

            // The spinner replaces the list only when nothing has loaded yet; a reload with
            // conversations already present keeps the list visible.
            isLoading && conversations.isEmpty() -> {
                Box(
                    Modifier
                        .fillMaxSize()
                        .hazeSource(hazeState)
                        .padding(
                            top = headerHeight,
                            bottom = insets.calculateBottomPadding(),
                        ),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            else -> {
                // A blank or whitespace-only query gives null, so the list gets a search-specific
                // empty message only while real search text is entered.
                val emptyMsg = when {
                    searchQuery.value.isNotBlank() -> "Ничего не найдено"
                    else -> null
                }
                // The list shows the filtered items, not the full list. Its top padding starts the
                // first row below the overlaid header while still letting rows scroll under it.
                // With a 120dp header, the first row sits 128dp down.
                ConversationList(
                    items = filtered,
                    error = error,
                    filter = filter,
                    onOpen = onOpenConversation,
                    onMoreActions = { conversation -> conversationMenu.value = conversation },
                    modifier = Modifier
                        .fillMaxSize()
                        .hazeSource(hazeState),
                    emptySearchMessage = emptyMsg,
                    listState = listState,
                    contentPadding = PaddingValues(
                        top = headerHeight + 8.dp,
                        bottom = insets.calculateBottomPadding() + 88.dp,
                    ),
                )
            }
        }

        // Declared after the body, so it draws on top of it. Because of maxOf, the recorded height
        // only grows: measuring 180px and then 96px while collapsing leaves it at 180px.
        FrostedHeader(
            hazeState = hazeState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .onSizeChanged {
                    // Keep the tallest measured header height
                    headerHeightPx.intValue =
                        maxOf(headerHeightPx.intValue, it.height)
                },
            collapseFraction = collapseFraction,
            expandedHeight = expandedHeaderHeight,
            collapsedHeight = collapsedHeaderHeight,
        ) {
            // Receives the same search holders, so text typed here recomposes the body and changes
            // the empty message chosen above.
            MessagesListScreenHeaderContent(
                collapseFraction = collapseFraction,
                useResponsiveHeader = useResponsiveHeader,
                expandedHeaderHeight = expandedHeaderHeight,
                isSmsRoleHeld = isSmsRoleHeld,
                filter = filter,
                onFilterSelected = onFilterSelected,
                searchQuery = searchQuery,
                isSearchActive = isSearchActive,
                onOpenSettings = onOpenSettings,
            )
        }
    }
}
