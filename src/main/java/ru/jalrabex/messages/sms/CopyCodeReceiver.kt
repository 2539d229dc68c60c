package ru.jalrabex.messages.sms

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import ru.jalrabex.messages.otp.EXTRA_OTP

class CopyCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = intent.getStringExtra(EXTRA_OTP) ?: return
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Код", code))
        Toast.makeText(context, "Код $code скопирован", Toast.LENGTH_SHORT).show()
    }
}
