package ru.jalrabex.messages.sms

import android.content.Context

object MessageNotifications {
    fun show(context: Context, address: String, body: String, timestamp: Long, threadId: Long): Unit = TODO()
}
