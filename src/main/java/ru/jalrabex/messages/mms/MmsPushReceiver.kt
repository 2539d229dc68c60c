package ru.jalrabex.messages.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent): Unit = TODO()
}
