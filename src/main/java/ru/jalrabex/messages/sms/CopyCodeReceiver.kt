package ru.jalrabex.messages.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CopyCodeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent): Unit = TODO()
}
