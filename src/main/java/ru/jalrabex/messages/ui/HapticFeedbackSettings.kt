/*
 * Stores the on/off switch for haptic feedback in private shared preferences.
 */
package ru.jalrabex.messages.ui

import android.content.Context

object HapticFeedbackSettings {
    private const val PREFERENCES = "haptic_feedback_settings"
    private const val KEY_ENABLED = "enabled"

    /**
     * When nothing has been saved yet, haptics count as enabled.
     */
    fun isEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_ENABLED, true)

    /**
     * apply() writes to disk in the background, but isEnabled sees the new value at once.
     */
    fun setEnabled(context: Context, enabled: Boolean) =
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply()

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
