/*
 * Picks a faint divider colour from the current Material theme and adjusts it for light or dark
 * backgrounds.
 */
package ru.jalrabex.messages.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

@Composable
fun subtleDividerColor(
    lightAlpha: Float = 0.30f,
    darkAlpha: Float = 0.40f,
    strength: Float = 1f,
): Color {
    val background = MaterialTheme.colorScheme.background
    // A background luminance below 0.5 counts as dark and selects darkAlpha.
    val isDark = background.luminance() < 0.5f
    val alpha = if (isDark) darkAlpha else lightAlpha
    // strength is clamped to 0..1, so it can only fade the divider. For example, on a light
    // background with strength 0.5 the alpha is 0.30 × 0.5 = 0.15.
    return MaterialTheme.colorScheme.outlineVariant.copy(alpha = alpha * strength.coerceIn(0f, 1f))
}
