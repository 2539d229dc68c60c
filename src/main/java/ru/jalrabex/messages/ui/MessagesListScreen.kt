/*
 * Renders the conversation list screen: a frosted header that shrinks as the list scrolls, an
 * optional search field, filter chips, the list itself and the dialogs for a conversation's
 * actions. MessagesListScreen owns the search, filter, menu and scroll state. It derives the
 * header's expanded and collapsed heights from fixed row heights plus the status bar inset, and
 * turns the list's scroll offset into a collapse fraction from 0 to 1. That fraction drives
 * FrostedHeader's height and the title crossfade in MessagesListScreenHeaderContent. Conversations
 * are filtered here before ConversationList draws them, and the long-press actions report only
 * their failures, as toasts.
 */
package ru.jalrabex.messages.ui

import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.rememberHazeState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.jalrabex.messages.MessagesUiState
import ru.jalrabex.messages.model.ConversationFilter
import ru.jalrabex.messages.model.ConversationSummary

/** Without the SMS role the app can read and send nothing, so this card stands in for the list. */
@Composable
internal fun SetupCard(onRequestSmsRole: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Сделайте «Сообщения» приложением по умолчанию", style = MaterialTheme.typography.titleMedium)
            Text(
                "Только приложение для SMS по умолчанию может читать, получать и отправлять сообщения.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This button is the card's only way out; asking for the role is left to
            // onRequestSmsRole.
            Button(onClick = onRequestSmsRole) { Text("Сделать по умолчанию") }
        }
    }
}

/**
 * A full-width box whose height slides from expandedHeight at fraction 0 to collapsedHeight at
 * fraction 1, blurring whatever scrolls beneath it through the shared hazeState, with the
 * background colour as tint. Reading collapseFraction.value here makes the box recompose as the
 * list scrolls.
 */
@Composable
internal fun FrostedHeader(
    hazeState: HazeState,
    modifier: Modifier,
    collapseFraction: State<Float>,
    expandedHeight: Dp,
    collapsedHeight: Dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier
            .fillMaxWidth()
            .height(lerp(expandedHeight, collapsedHeight, collapseFraction.value))
            .hazeEffect(hazeState, HazeDefaults.style(MaterialTheme.colorScheme.background)),
    ) { content() }
}

/**
 * One title node at a time: the large one while the header is less than half collapsed, then the
 * small one in the toolbar, each fading out towards the switch.
 */
@Composable
internal fun MessagesListScreenHeaderContent(
    collapseFraction: State<Float>,
    useResponsiveHeader: Boolean,
    expandedHeaderHeight: Dp,
    isSmsRoleHeld: Boolean,
    filter: ConversationFilter,
    onFilterSelected: (ConversationFilter) -> Unit,
    searchQuery: MutableState<String>,
    isSearchActive: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    // Read once per composition; every alpha and height below comes from this one value.
    val fraction = collapseFraction.value
    // Without the responsive header largeTitle is always false, so only the toolbar title shows,
    // at full opacity.
    val largeTitle = useResponsiveHeader && fraction < 0.5f
    // Capped at the expanded height, with the status bar inset inside it, as the inset is also
    // counted into the header heights.
    Column(Modifier.fillMaxWidth().heightIn(max = expandedHeaderHeight).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(ToolbarHeight).padding(horizontal = 8.dp)) {
            if (!largeTitle) {
                // Alpha runs from 0 at fraction 0.5 to 1 when fully collapsed, so at 0.75 it is
                // 0.5.
                Text(
                    "Сообщения",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.align(Alignment.Center)
                        .graphicsLayer { alpha = if (useResponsiveHeader) fraction * 2 - 1 else 1f },
                )
            }
            Row(Modifier.align(Alignment.CenterEnd)) {
                // The search button needs the SMS role and hides while the search row is already
                // open.
                if (isSmsRoleHeld && !isSearchActive.value) {
                    IconButton(onClick = { isSearchActive.value = true }) {
                        Icon(painterResource(android.R.drawable.ic_menu_search), contentDescription = "Поиск")
                    }
                }
                // Settings stays reachable with or without the SMS role.
                IconButton(onClick = onOpenSettings) {
                    Icon(painterResource(android.R.drawable.ic_menu_preferences), contentDescription = "Настройки")
                }
            }
        }
        if (useResponsiveHeader) {
            // The row shrinks with the collapse and clips its title: at fraction 0.25 it is 52 ×
            // 0.75 = 39dp tall, and at 1 it is gone.
            Box(Modifier.fillMaxWidth().height(LargeTitleHeight * (1 - fraction)).clipToBounds().padding(horizontal = 20.dp)) {
                if (largeTitle) {
                    // Alpha falls from 1 at fraction 0 to 0 at fraction 0.5. There the large title
                    // leaves composition and the toolbar title takes over, starting from alpha 0.
                    Text(
                        "Сообщения",
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.graphicsLayer { alpha = 1 - fraction * 2 },
                    )
                }
            }
        }
        // SearchRowHeight is also counted into collapsedHeaderHeight, so opening search grows the
        // header by that much.
        if (isSearchActive.value) {
            val focus = remember { FocusRequester() }
            // Runs each time the search row enters composition, so opening search puts the cursor
            // in the field.
            LaunchedEffect(Unit) { focus.requestFocus() }
            Row(
                Modifier.fillMaxWidth().height(SearchRowHeight).padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { Text("Поиск") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = TextFieldDefaults.colors(
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    modifier = Modifier.weight(1f).focusRequester(focus),
                )
                // Closing the search also drops the query, so the whole list comes back.
                IconButton(onClick = {
                    searchQuery.value = ""
                    isSearchActive.value = false
                }) {
                    Icon(painterResource(android.R.drawable.ic_menu_close_clear_cancel), contentDescription = "Закрыть поиск")
                }
            }
        }
        // Filter chips need the SMS role, and collapsedHeaderHeight adds FilterRowHeight under the
        // same condition.
        if (isSmsRoleHeld) {
            Row(
                Modifier.fillMaxWidth().height(FilterRowHeight).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chips show in this order; tapping one only reports the value, and the caller
                // holds the selected filter.
                listOf(
                    ConversationFilter.All to "Все",
                    ConversationFilter.Codes to "Коды",
                    ConversationFilter.Unread to "Непрочитанные",
                ).forEach { (value, label) ->
                    FilterChip(selected = filter == value, onClick = { onFilterSelected(value) }, label = { Text(label) })
                }
            }
        }
    }
}

/**
 * The scrolling list of conversations, with an error line and an empty-state line placed ahead of
 * the rows. The nested-scroll connection gives the haptic tick when a drag runs into an edge.
 */
@Composable
internal fun ConversationList(
    items: List<ConversationSummary>,
    error: String?,
    filter: ConversationFilter,
    onOpen: (ConversationSummary) -> Unit,
    onMoreActions: (ConversationSummary) -> Unit,
    modifier: Modifier,
    emptySearchMessage: String?,
    listState: LazyListState,
    contentPadding: PaddingValues,
) {
    // Each row's content comes from this object, called with the item scope and the row's index.
    val content = ConversationListItemContent(items, onOpen, onMoreActions)
    LazyColumn(
        modifier = modifier.nestedScroll(rememberEdgeImpactHaptics(listState)),
        state = listState,
        contentPadding = contentPadding,
    ) {
        if (error != null) {
            // The error line sits above the rows, so an error and a non-empty list can show
            // together.
            item { Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp)) }
        }
        // An empty list gets one centred line, and a search message, when given, wins over the
        // filter's text.
        if (items.isEmpty()) {
            item {
                Text(
                    emptySearchMessage ?: when (filter) {
                        ConversationFilter.All -> "Сообщений пока нет"
                        ConversationFilter.Codes -> "Нет сообщений с кодами"
                        ConversationFilter.Unread -> "Нет непрочитанных сообщений"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                )
            }
        }
        // Rows are keyed by threadId so a row keeps its state when the list reorders. LazyColumn
        // requires unique keys, so two summaries sharing a threadId would throw.
        items(
            count = items.size,
            key = ConversationListKey({ it.threadId }, items),
            contentType = ConversationListContentType(ConversationListNullContentType, items),
        ) { index -> content(this, index) }
    }
}

/**
 * One conversation: avatar, name with time, preview with unread badge, and the detected code when
 * there is one. A tap opens the conversation and a long press asks for actions.
 */
@Composable
internal fun ConversationRow(summary: ConversationSummary, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Any unread message makes the name bold and shows the count as a badge.
    val unread = summary.unreadCount > 0
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClickLabel = "Действия", onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(summary.displayName, summary.photoUri, 52.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (summary.isPinned) {
                    // Screen readers hear a word instead of the emoji's own name.
                    Text("📌", modifier = Modifier.clearAndSetSemantics { contentDescription = "Закреплено" })
                }
                Text(
                    summary.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    formatTime(summary.timestamp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The preview takes up to two lines and leaves the rest of the row to the badge.
                Text(
                    summary.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (unread) {
                    Badge { Text(summary.unreadCount.toString()) }
                }
            }
            // Shown only when the summary carries a code, which is also what the Codes filter
            // tests.
            summary.otpCode?.let { code ->
                Text(
                    "Код: $code",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** Today's messages show the time, older ones the date. */
private fun formatTime(timestamp: Long): String =
    SimpleDateFormat(if (DateUtils.isToday(timestamp)) "HH:mm" else "d MMM", Locale.getDefault()).format(Date(timestamp))

/**
 * The header lays out rows of these heights, and the same values are summed into its expanded and
 * collapsed heights, so changing one here keeps the two in step.
 */
private val ToolbarHeight = 56.dp
private val LargeTitleHeight = 52.dp
private val SearchRowHeight = 64.dp
private val FilterRowHeight = 52.dp

/**
 * The list screen with the state it owns: search, filter, the open menu, the header's measured
 * height and the list's scroll, from which the header's collapse follows. The menu's actions report
 * a failure as a toast.
 */
@Composable
internal fun MessagesListScreen(
    state: MessagesUiState,
    onRequestSmsRole: () -> Unit,
    onOpenConversation: (ConversationSummary) -> Unit,
    onOpenSettings: () -> Unit,
    onNewMessage: () -> Unit,
    onMarkUnread: (ConversationSummary, (Result<Unit>) -> Unit) -> Unit,
    onSetPinned: (ConversationSummary, Boolean, (Result<Unit>) -> Unit) -> Unit,
    onDelete: (ConversationSummary, (Result<Unit>) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // System bar insets feed both the header heights and the new-message button's bottom padding.
    val insets = WindowInsets.systemBars.asPaddingValues()
    // Query, search flag and filter use rememberSaveable and survive recreation, while the menu,
    // pending delete and header height below use remember and reset.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val isSearchActive = rememberSaveable { mutableStateOf(false) }
    var filter by rememberSaveable { mutableStateOf(ConversationFilter.All) }
    // Held as a MutableState and passed to the content, so a long press there opens the dialog
    // drawn here.
    val conversationMenu = remember { mutableStateOf<ConversationSummary?>(null) }
    var pendingDelete by remember { mutableStateOf<ConversationSummary?>(null) }
    // Starts at 0 and is handed down as a mutable holder; its value is converted to Dp for the
    // content on each composition.
    val headerHeightPx = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // A window under 440dp tall (a phone on its side) has no room for the large title.
    val useResponsiveHeader = LocalConfiguration.current.screenHeightDp >= 440
    // The collapsed height is the status bar inset, the toolbar, and the search and filter rows
    // when shown. With a 24dp inset, search closed and the role held, that is 24 + 56 + 52 =
    // 132dp.
    val collapsedHeaderHeight = insets.calculateTopPadding() + ToolbarHeight +
        (if (isSearchActive.value) SearchRowHeight else 0.dp) + (if (state.isSmsRoleHeld) FilterRowHeight else 0.dp)
    // The large title adds 52dp, so the example expands to 184dp; without the responsive header
    // the two heights match.
    val expandedHeaderHeight = collapsedHeaderHeight + if (useResponsiveHeader) LargeTitleHeight else 0.dp
    // In the example the 52dp range at density 2 is 104px of scroll.
    val collapseRangePx = with(density) { (expandedHeaderHeight - collapsedHeaderHeight).toPx() }
    // Keyed on the range, so a change such as the window height crossing 440dp rebuilds the
    // derived state with the new value.
    val collapseFraction = remember(listState, collapseRangePx) {
        derivedStateOf {
            // Within the first item, the offset divided by the range gives the fraction: 52px of
            // 104px is 0.5, and anything past 104px clamps to 1.
            when {
                // With no large title there is nothing to collapse, so the header counts as fully
                // collapsed and the division never sees zero.
                collapseRangePx <= 0f -> 1f
                // Once the first item has scrolled out of view, the header stays collapsed
                // whatever the offset.
                listState.firstVisibleItemIndex > 0 -> 1f
                else -> (listState.firstVisibleItemScrollOffset / collapseRangePx).coerceIn(0f, 1f)
            }
        }
    }
    // Recomputed only when the conversations, filter or query change.
    val filtered = remember(state.conversations, filter, searchQuery.value) {
        // The trimmed query is matched case-insensitively against name, address and body. An empty
        // query matches every conversation, since any string contains the empty string, so only
        // the filter applies.
        val query = searchQuery.value.trim()
        state.conversations.filter { conversation ->
            when (filter) {
                ConversationFilter.All -> true
                ConversationFilter.Codes -> conversation.otpCode != null
                ConversationFilter.Unread -> conversation.unreadCount > 0
            } && listOf(conversation.displayName, conversation.address, conversation.body)
                .any { it.contains(query, ignoreCase = true) }
        }
    }
    // Builds a result callback that ignores success and shows the given fixed text as a short
    // toast on failure, whatever the exception says.
    fun report(failure: String): (Result<Unit>) -> Unit = { result ->
        result.onFailure { Toast.makeText(context, failure, Toast.LENGTH_SHORT).show() }
    }

    Box(Modifier.fillMaxSize()) {
        // Receives both the full and the filtered lists, together with the state holders it may
        // write: query, search flag, menu and header height.
        MessagesListScreenContent(
            insets = insets,
            isSmsRoleHeld = state.isSmsRoleHeld,
            hazeState = rememberHazeState(),
            headerHeight = with(density) { headerHeightPx.intValue.toDp() },
            isLoading = state.isLoading,
            conversations = state.conversations,
            filtered = filtered,
            error = state.error,
            filter = filter,
            onOpenConversation = onOpenConversation,
            listState = listState,
            collapseFraction = collapseFraction,
            expandedHeaderHeight = expandedHeaderHeight,
            collapsedHeaderHeight = collapsedHeaderHeight,
            onRequestSmsRole = onRequestSmsRole,
            searchQuery = searchQuery,
            conversationMenu = conversationMenu,
            headerHeightPx = headerHeightPx,
            useResponsiveHeader = useResponsiveHeader,
            onFilterSelected = { filter = it },
            isSearchActive = isSearchActive,
            onOpenSettings = onOpenSettings,
        )
        if (state.isSmsRoleHeld) {
            // The new-message button needs the SMS role, and its bottom padding adds the
            // navigation bar inset so it clears the system bar.
            FloatingActionButton(
                onClick = onNewMessage,
                modifier = Modifier.align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = insets.calculateBottomPadding() + 16.dp),
            ) { Icon(painterResource(android.R.drawable.ic_menu_edit), contentDescription = "Новое сообщение") }
        }
    }

    // The action menu shows while conversationMenu holds a conversation; every action closes it
    // first, then starts the action.
    conversationMenu.value?.let { conversation ->
        val close = { conversationMenu.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(conversation.displayName) },
            text = {
                Column {
                    // Marking as unread is offered only when nothing is unread already.
                    if (conversation.unreadCount == 0) {
                        TextButton(onClick = {
                            close()
                            onMarkUnread(conversation, report("Не удалось отметить переписку"))
                        }) { Text("Отметить как непрочитанное") }
                    }
                    // Pinning flips the current state, and the failure text is chosen by that same
                    // state.
                    TextButton(onClick = {
                        close()
                        onSetPinned(
                            conversation,
                            !conversation.isPinned,
                            report(if (conversation.isPinned) "Не удалось открепить переписку" else "Не удалось закрепить переписку"),
                        )
                    }) { Text(if (conversation.isPinned) "Открепить" else "Закрепить") }
                    // Delete does not run here. It closes the menu and hands the conversation to
                    // the confirmation dialog below, so the two dialogs never show at once.
                    TextButton(onClick = {
                        close()
                        pendingDelete = conversation
                    }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Отмена") } },
        )
    }
    // Only the confirm button calls onDelete, after clearing pendingDelete; dismissing or
    // cancelling just clears it.
    pendingDelete?.let { conversation ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Удалить переписку?") },
            text = { Text("Все сообщения с «${conversation.displayName}» будут удалены.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    onDelete(conversation, report("Не удалось удалить переписку"))
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Отмена") } },
        )
    }
}

/** Avatar of a contact: its photo when there is one, else the initials of the name. */
@Composable
internal fun ContactAvatar(name: String, photoUri: String?, size: Dp) {
    val context = LocalContext.current
    // Decoding is remembered per photoUri, and with no URI, or when decoding gives null, the
    // initials show.
    val photo = remember(photoUri) { photoUri?.let { decodeContactPhoto(context, it) } }
    // Clipped to a circle with a container colour, which shows behind the initials.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (photo != null) {
            Image(photo, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Two words give two initials ("Анна Петрова" → "АП"); a number shows its first digit.
            val initials = name.split(' ').mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
                .take(2).joinToString("")
            // An empty name splits into one empty word with no letter, which leaves a blank
            // circle.
            Text(initials.uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
