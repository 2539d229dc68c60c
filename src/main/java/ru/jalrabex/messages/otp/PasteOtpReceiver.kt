/*
 * Handles a paste request that carries a code in EXTRA_OTP. A missing or malformed code is dropped
 * silently. If the service is off, the user is told and sent to accessibility settings. Otherwise
 * the code is stored and the running service is signalled.
 */
package ru.jalrabex.messages.otp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import ru.jalrabex.messages.R

/**
 * Зберігає код і передає його Accessibility-сервісу для вставки.
 */
class PasteOtpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val otp = intent.getStringExtra(EXTRA_OTP)?.takeIf { isOtp(it) } ?: return
        if (!OtpActionSettings.isAccessibilityEnabled(context)) {
            Toast.makeText(context, context.getString(R.string.enable_accessibility_first), Toast.LENGTH_LONG).show()
            OtpActionSettings.openAccessibilitySettings(context)
            return
        }

        PendingOtpPaste.save(context, otp)
        // setPackage limits the broadcast to this app, which the service's unexported receiver
        // requires.
        context.sendBroadcast(Intent(ACTION_PASTE_OTP).setPackage(context.packageName))
    }
}
