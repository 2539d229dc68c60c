package ru.jalrabex.messages.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * MMS support, delivery reports and icon choice; each stays off until switched on in settings.
 */
object MessageOptions {
    private const val PREFERENCES = "message_options"
    private const val KEY_ENABLED = "mms_enabled"
    private const val KEY_REPORTS = "delivery_reports"
    private const val KEY_ICONS = "icon_choice"

    fun enabled(context: Context): Boolean = preferences(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun reportsEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_REPORTS, false)

    fun setReportsEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_REPORTS, enabled).apply()
    }

    fun iconsEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_ICONS, false)

    fun setIconsEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_ICONS, enabled).apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
