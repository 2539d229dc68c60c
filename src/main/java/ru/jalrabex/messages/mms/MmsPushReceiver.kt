package ru.jalrabex.messages.mms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import ru.jalrabex.messages.mms.codec.pdu.DeliveryInd
import ru.jalrabex.messages.mms.codec.pdu.NotificationInd
import ru.jalrabex.messages.mms.codec.pdu.PduParser

class MmsPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SubscriptionManager.getDefaultSmsSubscriptionId())
        when (val pdu = intent.getByteArrayExtra("data")?.let { PduParser(it).parse() }) {
            is NotificationInd -> {
                val id = MmsStore(context).notification(pdu, subId)
                // A failed start (MMS switched off, no SIM) leaves the row waiting for its download button.
                if (id >= 0) runCatching { MmsTransport.download(context, id) }
            }
            is DeliveryInd -> MmsDelivery.receive(context, pdu, subId)
        }
    }
}
