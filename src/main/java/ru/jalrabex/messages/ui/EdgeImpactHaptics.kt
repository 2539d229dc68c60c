package ru.jalrabex.messages.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/** A short tick when a scroll runs into the edge of a list. */
internal fun View.performEdgeImpactHaptic() {
    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
}

/**
 * The connection for a list's nestedScroll: one haptic per drag that hits an edge, while
 * HapticFeedbackSettings allows it; a new drag starts a new impact.
 */
@Composable
internal fun rememberEdgeImpactHaptics(listState: LazyListState): NestedScrollConnection {
    val view = LocalView.current
    val context = LocalContext.current
    val connection = remember(view) { EdgeImpactHapticConnection(view) { HapticFeedbackSettings.isEnabled(context) } }
    LaunchedEffect(listState, connection) {
        snapshotFlow { listState.isScrollInProgress }.collect(EdgeImpactHapticCollector(connection))
    }
    return connection
}
