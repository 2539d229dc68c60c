package ru.jalrabex.messages.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeState
import ru.jalrabex.messages.model.ConversationFilter
import ru.jalrabex.messages.model.ConversationSummary

@Composable
internal fun SetupCard(onRequestSmsRole: () -> Unit): Unit = TODO()

@Composable
internal fun FrostedHeader(
    hazeState: HazeState,
    modifier: Modifier,
    collapseFraction: State<Float>,
    expandedHeight: Dp,
    collapsedHeight: Dp,
    content: @Composable () -> Unit,
): Unit = TODO()

@Composable
internal fun MessagesListScreenHeaderContent(
    collapseFraction: State<Float>,
    useResponsiveHeader: Boolean,
    expandedHeaderHeight: Dp,
    isSmsRoleHeld: Boolean,
    filter: ConversationFilter,
    onFilterSelected: (ConversationFilter) -> Unit,
    searchQueryDelegate: MutableState<String>,
    isSearchActiveDelegate: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
): Unit = TODO()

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
): Unit = TODO()

@Composable
internal fun ConversationRow(summary: ConversationSummary, onClick: () -> Unit, onLongClick: () -> Unit): Unit = TODO()

/** Avatar of a contact: its photo when there is one, else the initials of the name. */
@Composable
internal fun ContactAvatar(name: String, photoUri: String?, size: Dp) {
    val context = LocalContext.current
    val photo = remember(photoUri) { photoUri?.let { decodeContactPhoto(context, it) } }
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
            Text(initials.uppercase(), color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
