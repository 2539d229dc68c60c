/*
 * Holds one shared composable lambda that draws the MMS APN settings label as text inside a row
 * scope.
 */
package ru.jalrabex.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object ComposableSingletons {
    internal val apnSettingsLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "Настройки MMS (APN)")
    }
}
