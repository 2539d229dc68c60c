/*
 * Builds one lazy list item: the «АНИМАЦИИ» label, a 7 dp gap, then a surface card with 24 dp
 * rounded corners holding the animation preset rows. The preset and the change callback pass
 * unchanged to AnimationPresetsContent, so the owner of this item keeps the state.
 */
package ru.jalrabex.messages.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Элемент списка: подпись «АНИМАЦИИ» и карточка с пресетами анимации.
 */
internal class AnimationSectionItem(
    private val animationPreset: NavigationAnimationPreset,
    private val onAnimationPresetChange: (NavigationAnimationPreset) -> Unit,
) {
    /**
     * Because it extends LazyItemScope, this can only run inside a lazy list item's content,
     * though the body uses nothing from that scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("АНИМАЦИИ")
            Spacer(Modifier.height(7.dp))
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                AnimationPresetsContent(
                    animationPreset = animationPreset,
                    onAnimationPresetChange = onAnimationPresetChange,
                )()
            }
        }
    }
}
