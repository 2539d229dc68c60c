/*
 * Shared intent action, extra and preference names for the paste flow, plus isOtp, which accepts
 * only strings made wholly of 4 to 8 digits.
 */
package ru.jalrabex.messages.otp

import kotlin.text.Regex

internal const val ACTION_PASTE_OTP = "ru.jalrabex.messages.action.PASTE_OTP"
internal const val EXTRA_OTP = "otp"
internal const val KEY_PENDING_AT = "created_at"
internal const val KEY_PENDING_CODE = "code"
internal const val PENDING_LIFETIME_MS = 30000L
internal const val PENDING_PREFERENCES = "pending_otp_paste"

internal fun isOtp(value: String?): Boolean = value != null && value.matches(Regex("\\d{4,8}"))
