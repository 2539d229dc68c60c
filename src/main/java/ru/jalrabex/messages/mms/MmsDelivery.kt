/*
 * Tracks MMS delivery reports in private preferences, keyed by subscription and the carrier's
 * message id. sent links a confirmed message id to its MMS row and writes that id into the
 * provider. receive maps a report's status and saves it to the linked row, or parks it as early
 * when no link exists yet. sent then applies any parked report, and save keeps only the first
 * non-pending status per row.
 */
package ru.jalrabex.messages.mms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.provider.Telephony
import android.util.Base64

import ru.jalrabex.messages.mms.codec.pdu.DeliveryInd
import ru.jalrabex.messages.mms.codec.pdu.SendConf
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.sms.DeliveryStatus

import kotlin.text.Charsets

object MmsDelivery {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("mms_delivery", Context.MODE_PRIVATE)

    /**
     * The subscription prefix keeps equal message ids from different subscriptions apart.
     */
    private fun key(messageId: ByteArray, sub: Int): String =
        "$sub:${Base64.encodeToString(messageId, Base64.NO_WRAP)}"

    fun requested(context: Context, id: Long, enabled: Boolean) {
        prefs(context).edit().putBoolean("requested_$id", enabled).commit()
    }

    /**
     * Empty unless reports are enabled globally and were requested for this row; a row with no
     * saved status reads as pending.
     */
    fun label(context: Context, id: Long): String =
        if (MessageOptions.reportsEnabled(context) && prefs(context).getBoolean("requested_$id", false)) {
            DeliveryStatus.label(prefs(context).getInt("status_$id", Telephony.Sms.STATUS_PENDING))
        } else {
            ""
        }

    /**
     * Synchronized so sent and receive can't interleave, which could park a report after sent had
     * already looked for it.
     */
    @Synchronized
    fun sent(context: Context, id: Long, sub: Int, response: SendConf?) {
        if (!prefs(context).getBoolean("requested_$id", false)) return
        val rawId = response?.messageId ?: return
        val messageId = rawId.takeIf { it.isNotEmpty() } ?: return
        val key = key(messageId, sub)
        prefs(context).edit().putLong("id_$key", id).commit()
        context.contentResolver.update(
            ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id),
            ContentValues().apply {
                // ISO-8859-1 maps each byte to one char, so the stored id keeps the raw bytes.
                put(Telephony.Mms.MESSAGE_ID, String(messageId, Charsets.ISO_8859_1))
                put(Telephony.Mms.DELIVERY_REPORT, 128)
            },
            null,
            null,
        )
        prefs(context).getInt("early_$key", -1).takeIf { it >= 0 }?.let {
            save(context, id, it)
            prefs(context).edit().remove("early_$key").apply()
        }
    }

    @Synchronized
    fun receive(context: Context, report: DeliveryInd, sub: Int) {
        val rawId = report.messageId ?: return
        val messageId = rawId.takeIf { it.isNotEmpty() } ?: return
        // Retrieved completes; expired, rejected and unreachable fail; anything else stays pending.
        val status = when (report.status) {
            129 -> Telephony.Sms.STATUS_COMPLETE
            128, 130, 135 -> Telephony.Sms.STATUS_FAILED
            else -> Telephony.Sms.STATUS_PENDING
        }
        val key = key(messageId, sub)
        val id = prefs(context).getLong("id_$key", -1)
        if (id >= 0) {
            save(context, id, status)
        } else {
            val edit = prefs(context).edit()
            val early = prefs(context).all.keys.filter { it.startsWith("early_") }
            // Caps parked reports at 100: with 100 stored, one is removed before the new one is
            // added, and which key goes depends on map iteration order.
            if (early.size >= 100) early.take(early.size - 99).forEach { edit.remove(it) }
            edit.putInt("early_$key", status).commit()
        }
    }

    private fun save(context: Context, id: Long, status: Int) {
        // Skips rows the store doesn't report as existing and rows already holding a non-pending
        // status, so the first final status wins.
        if (!MmsStore(context).exists(id) ||
            prefs(context).getInt("status_$id", Telephony.Sms.STATUS_PENDING) != Telephony.Sms.STATUS_PENDING
        ) return
        prefs(context).edit().putInt("status_$id", status).commit()
        context.contentResolver.notifyChange(Telephony.Mms.CONTENT_URI, null)
    }
}
