package ru.jalrabex.messages.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.jalrabex.messages.data.MessagesRepository

/** Quick replies from the call screen: the recipient is the intent's sms:/smsto: URI, the text EXTRA_TEXT. */
class RespondViaMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = intent?.data?.schemeSpecificPart?.substringBefore('?')
        val text = intent?.getStringExtra(Intent.EXTRA_TEXT)
        if (!address.isNullOrBlank() && !text.isNullOrBlank()) MessagesRepository(this).sendSms(address, text, null)
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
