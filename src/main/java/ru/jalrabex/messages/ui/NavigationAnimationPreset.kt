package ru.jalrabex.messages.ui

/**
 * Transition and settle durations in milliseconds; Disabled sets both to zero.
 */
enum class NavigationAnimationPreset(val durationMillis: Int, val settleDurationMillis: Int) {
    Standard(350, 150),
    Faster(250, 110),
    Smoother(450, 190),
    Disabled(0, 0),
}
