/*
 * Stores one pending code and its save time in private shared preferences. read returns the code
 * only while it is fresh and accepted by isOtp, and otherwise wipes the whole preferences file.
 * clear empties that file.
 */
package ru.jalrabex.messages.otp

import android.content.Context

/** Keeps an OTP for a later paste; it is discarded once older than 30 seconds or invalid. */
internal object PendingOtpPaste {
    fun save(context: Context, otp: String) {
        context.getSharedPreferences(PENDING_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_CODE, otp)
            .putLong(KEY_PENDING_AT, System.currentTimeMillis())
            .apply()
    }

    fun read(context: Context): String? {
        val preferences = context.getSharedPreferences(
            PENDING_PREFERENCES,
            Context.MODE_PRIVATE,
        )
        // A missing timestamp reads as 0, so the age is huge and the code counts as stale.
        val createdAt = preferences.getLong(KEY_PENDING_AT, 0L)
        val otp = preferences.getString(KEY_PENDING_CODE, null)
        val isFresh = System.currentTimeMillis() - createdAt <= PENDING_LIFETIME_MS
        if (!isFresh || !isOtp(otp)) {
            clear(context)
            return null
        }
        return otp
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PENDING_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
