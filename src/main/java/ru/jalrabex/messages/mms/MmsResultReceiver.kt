/*
 * Receives this app's MMS result broadcast, stores the carrier response under its token and passes
 * the result code to MmsTransport.enqueue.
 */
package ru.jalrabex.messages.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

import java.io.File

import kotlin.io.writeBytes
import kotlin.text.Regex

class MmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != context.packageName + ".MMS_RESULT") return
        val token = intent.getStringExtra("token") ?: return
        // The token becomes a file name, so only 36 characters of lowercase hex digits and hyphens
        // pass.
        if (!token.matches(Regex("[a-f0-9-]{36}"))) return
        // Responses over 64 KiB are dropped, but the result is still enqueued.
        val response = intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA)?.takeIf { it.size <= 64 * 1024 }
        if (response != null) {
            File(MmsTransport.directory(context), "$token.response").writeBytes(response)
        }
        MmsTransport.enqueue(context, token, "result", resultCode)
    }
}
