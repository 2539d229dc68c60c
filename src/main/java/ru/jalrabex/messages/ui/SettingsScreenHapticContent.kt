/*
 * Shows a single switch row for vibration feedback; its checked value comes from a state the
 * caller owns, and this row also writes to that state.
 */
package ru.jalrabex.messages.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenHapticContent(
    private val context: Context,
    private val hapticEnabled: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Each toggle writes the caller's state, which drives the checked value here, and also
        // passes the new value to HapticFeedbackSettings.
        SettingsToggleRow(
            title = "Виброотдача",
            checked = hapticEnabled.value,
            onCheckedChange = { enabled ->
                hapticEnabled.value = enabled
                HapticFeedbackSettings.setEnabled(context, enabled)
            }
        )
    }
}
