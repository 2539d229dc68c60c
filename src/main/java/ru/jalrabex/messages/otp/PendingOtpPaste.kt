package ru.jalrabex.messages.otp

import android.content.Context

/** Keeps an OTP for a later paste; it is discarded once older than 30 seconds or invalid. */
internal object PendingOtpPaste {
    private const val preferencesName = "pending_otp_paste"
    private const val keyCode = "code"
    private const val keyCreatedAt = "created_at"
    private const val maximumAgeMillis = 30_000L

    fun save(context: Context, otp: String) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(keyCode, otp)
            .putLong(keyCreatedAt, System.currentTimeMillis())
            .apply()
    }

    fun read(context: Context): String? {
        val preferences = context.getSharedPreferences(
            preferencesName,
            Context.MODE_PRIVATE,
        )
        // A missing timestamp reads as 0, so an entry without one is always too old.
        val createdAt = preferences.getLong(keyCreatedAt, 0L)
        val otp = preferences.getString(keyCode, null)
        // If the clock moved back since saving, the difference is negative and still counts as
        // fresh.
        val isFresh = System.currentTimeMillis() - createdAt <= maximumAgeMillis
        if (!isFresh || !isOtp(otp)) {
            // Stale or invalid entries are wiped so later reads don't test them again.
            clear(context)
            return null
        }
        // A successful read keeps the entry, so it can be read again until 30 seconds pass.
        return otp
    }

    fun clear(context: Context) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
