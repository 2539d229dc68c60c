package ru.jalrabex.messages.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import ru.jalrabex.messages.otp.EXTRA_OTP
import ru.jalrabex.messages.ui.copyText

class CopyCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = intent.getStringExtra(EXTRA_OTP) ?: return
        copyText(context, "Код", code)
        Toast.makeText(context, "Код $code скопирован", Toast.LENGTH_SHORT).show()
    }
}
