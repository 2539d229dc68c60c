package ru.jalrabex.messages.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the chosen NavigationAnimationPreset in private shared preferences and stores it by its
 * enum name.
 */
object NavigationAnimationSettings {
    private const val PREFERENCES = "navigation_animation_settings"
    private const val KEY_PRESET = "preset"

    fun getPreset(context: Context): NavigationAnimationPreset {
        val value = preferences(context).getString(KEY_PRESET, null)
        // A missing or unknown name falls back to Standard. Renaming an enum constant therefore
        // silently resets users who had saved the old name.
        return NavigationAnimationPreset.entries.firstOrNull { it.name == value }
            ?: NavigationAnimationPreset.Standard
    }

    fun setPreset(context: Context, preset: NavigationAnimationPreset) {
        // Saving the enum name ties stored values to the constant names, not to their order or
        // durations.
        preferences(context).edit().putString(KEY_PRESET, preset.name).apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
