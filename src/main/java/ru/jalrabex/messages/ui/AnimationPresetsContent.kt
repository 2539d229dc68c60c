/*
 * Shows four navigation animation choices as rows in a column, with a divider between each pair. A
 * row is selected when the held preset equals its value, and a click hands that value to the
 * callback. The highlight moves only when the owner recomposes this with the updated preset.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * Контент анимационных пресетов (без рамки и заголовка).
 *
 * Рендерит 4 опции:
 * Системная → Быстрее → Плавнее → Без анимации.
 */
internal class AnimationPresetsContent(
    private val animationPreset: NavigationAnimationPreset,
    private val onAnimationPresetChange: (NavigationAnimationPreset) -> Unit,
) {
    /**
     * Declared as an operator so callers draw the rows with a trailing (), as in
     * AnimationPresetsContent(...)().
     */
    @Composable
    operator fun invoke() {
    Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // onClick fires even on the row that is already selected, passing the same preset again.
        AnimationPresetRow(
            label = "Системная",
            selected = animationPreset == NavigationAnimationPreset.Standard,
            onClick = { onAnimationPresetChange(NavigationAnimationPreset.Standard) },
        )
            SettingsDivider()
        AnimationPresetRow(
            label = "Быстрее",
            selected = animationPreset == NavigationAnimationPreset.Faster,
            onClick = { onAnimationPresetChange(NavigationAnimationPreset.Faster) },
        )
            SettingsDivider()
        AnimationPresetRow(
            label = "Плавнее",
            selected = animationPreset == NavigationAnimationPreset.Smoother,
            onClick = { onAnimationPresetChange(NavigationAnimationPreset.Smoother) },
        )
            SettingsDivider()
        AnimationPresetRow(
            label = "Без анимации",
            selected = animationPreset == NavigationAnimationPreset.Disabled,
            onClick = { onAnimationPresetChange(NavigationAnimationPreset.Disabled) },
        )
        }
    }
}
