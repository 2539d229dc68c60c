/*
 * Stores user toggles for code copy, code paste, phone number detection and link detection in one
 * private preferences file. It also checks whether OtpAccessibilityService is enabled in system
 * settings. The paste action needs both its toggle and that service. Setters write with apply,
 * which commits asynchronously, so a read right after a set still sees the new value in memory.
 */
package ru.jalrabex.messages.otp

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

object OtpActionSettings {
    /**
     * Copy defaults to on when no value has been stored.
     */
    fun isCopyActionEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_COPY_ACTION, true)

    fun setCopyActionEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit()
            .putBoolean(KEY_COPY_ACTION, enabled)
            .apply()
    }

    /**
     * Paste defaults to off, because it only works once the accessibility service is enabled.
     */
    fun isPasteActionEnabled(context: Context): Boolean = preferences(context).getBoolean(KEY_PASTE_ACTION, false)

    fun setPasteActionEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit()
            .putBoolean(KEY_PASTE_ACTION, enabled)
            .apply()
    }

    /**
     * Phone number and link detection both default to on.
     */
    fun isPhoneDetectionEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_DETECT_PHONE_NUMBERS, true)

    fun setPhoneDetectionEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit()
            .putBoolean(KEY_DETECT_PHONE_NUMBERS, enabled)
            .apply()
    }

    fun isLinkDetectionEnabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY_DETECT_LINKS, true)

    fun setLinkDetectionEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit()
            .putBoolean(KEY_DETECT_LINKS, enabled)
            .apply()
    }

    fun isAccessibilityEnabled(context: Context): Boolean {
        val expectedComponent = ComponentName(context, OtpAccessibilityService::class.java)
        // Compares the exact package and class of each enabled service, so only this app's service
        // counts; FEEDBACK_ALL_MASK asks for services of every feedback type.
        return context.getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { info ->
                val serviceInfo = info.resolveInfo.serviceInfo
                ComponentName(serviceInfo.packageName, serviceInfo.name) == expectedComponent
            }
    }

    /**
     * Both conditions are required: a switched-on toggle without the service enabled still hides
     * the action.
     */
    fun canShowPasteAction(context: Context): Boolean =
        isPasteActionEnabled(context) && isAccessibilityEnabled(context)

    fun openAccessibilitySettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the BroadcastReceiver in PasteOtpReceiver.
        context.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private const val PREFERENCES = "otp_action_settings"

    private const val KEY_COPY_ACTION = "copy_action_enabled"

    private const val KEY_PASTE_ACTION = "paste_action_enabled"

    private const val KEY_DETECT_PHONE_NUMBERS = "detect_phone_numbers"

    private const val KEY_DETECT_LINKS = "detect_links"
}
