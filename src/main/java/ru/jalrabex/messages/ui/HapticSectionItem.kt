package ru.jalrabex.messages.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Элемент списка: подпись «ОТКЛИК» и карточка с настройками отклика.
 */
internal class HapticSectionItem(
    private val context: Context,
    private val hapticEnabled: MutableState<Boolean>,
) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item block,
     * for example with(item) { invoke() } in an items { } lambda.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("ОТКЛИК")
            Spacer(Modifier.height(7.dp))
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                // A new SettingsScreenHapticContent is built on every recomposition, and the trailing ()
                // calls its invoke. The same hapticEnabled MutableState object is handed on, so
                // the card and the owner of this item share one state.
                SettingsScreenHapticContent(
                    context = context,
                    hapticEnabled = hapticEnabled,
                )()
            }
        }
    }
}
