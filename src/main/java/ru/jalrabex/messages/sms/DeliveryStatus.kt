package ru.jalrabex.messages.sms

import android.provider.Telephony

object DeliveryStatus {
    /**
     * Complete and failed are final; pending, and any status a report does not name, wait.
     */
    fun label(status: Int): String = when {
        status == Telephony.Sms.STATUS_COMPLETE -> "Доставлено"
        status >= Telephony.Sms.STATUS_FAILED -> "Не доставлено"
        else -> "Ожидает доставки"
    }
}
