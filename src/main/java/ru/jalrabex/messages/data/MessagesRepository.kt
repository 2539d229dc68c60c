package ru.jalrabex.messages.data

import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import ru.jalrabex.messages.contacts.ContactResolver
import ru.jalrabex.messages.mms.MmsStore
import ru.jalrabex.messages.model.ContactSuggestion
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.model.SimOption
import ru.jalrabex.messages.otp.OtpParser
import ru.jalrabex.messages.recognition.ImportantInfoParser
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.sms.DeliveryStatus
import ru.jalrabex.messages.sms.SmsDeliverReceiver

/**
 * The phone's SMS and MMS through the Telephony providers, named by the contacts provider. SMS ids are
 * positive and MMS ids negated (as MmsStore gives them), so one id names one message of either kind.
 */
class MessagesRepository(private val context: Context) {
    private val resolver = context.contentResolver

    /** Pinned threads first, then the newest; each named by the contact of its latest message's address. */
    fun loadConversations(): List<ConversationSummary> {
        val pinned = pinned()
        return (sms(null) + MmsStore(context).messages()).groupBy { it.threadId }.map { (threadId, messages) ->
            val last = messages.maxBy { it.timestamp }
            val contact = ContactResolver.lookup(context, last.address)
            ConversationSummary(
                threadId,
                last.address,
                contact?.displayName ?: last.address,
                contact?.photoUri,
                contact != null,
                last.body,
                last.timestamp,
                messages.count { it.unread },
                OtpParser.extract(last.body),
                threadId.toString() in pinned,
            )
        }.sortedWith(compareByDescending<ConversationSummary> { it.isPinned }.thenByDescending { it.timestamp })
    }

    fun loadThread(threadId: Long): List<ConversationMessage> =
        (sms(threadId) + MmsStore(context).messages(threadId)).sortedBy { it.timestamp }

    /** A sent SMS shows its delivery label only when a report was asked for it (status other than none). */
    private fun sms(threadId: Long?): List<ConversationMessage> {
        val columns = arrayOf(Sms._ID, Sms.THREAD_ID, Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.TYPE, Sms.SUBSCRIPTION_ID, Sms.READ, Sms.STATUS)
        val selection = threadId?.let { "${Sms.THREAD_ID}=?" }
        return resolver.query(Sms.CONTENT_URI, columns, selection, threadId?.let { arrayOf(it.toString()) }, "${Sms.DATE} ASC")?.use {
            generateSequence {
                if (!it.moveToNext()) return@generateSequence null
                val body = it.getString(3).orEmpty()
                val outgoing = it.getInt(5) != Sms.MESSAGE_TYPE_INBOX
                val status = it.getInt(8)
                ConversationMessage(
                    it.getLong(0),
                    it.getLong(1),
                    it.getString(2).orEmpty(),
                    body,
                    it.getLong(4),
                    outgoing,
                    it.getInt(6).takeIf { sub -> sub >= 0 },
                    OtpParser.extract(body),
                    ImportantInfoParser.extract(body),
                    transferState = if (outgoing && status != Sms.STATUS_NONE) DeliveryStatus.label(status) else "",
                    unread = it.getInt(7) == 0,
                )
            }.toList()
        }.orEmpty()
    }

    fun markThreadRead(threadId: Long) {
        val values = ContentValues().apply { put(Sms.READ, 1); put(Sms.SEEN, 1) }
        val args = arrayOf(threadId.toString())
        resolver.update(Sms.CONTENT_URI, values, "${Sms.THREAD_ID}=? AND ${Sms.READ}=0", args)
        resolver.update(Telephony.Mms.CONTENT_URI, values, "${Telephony.Mms.THREAD_ID}=? AND ${Telephony.Mms.READ}=0", args)
    }

    /** The thread's latest message becomes unread again. */
    fun markThreadUnread(threadId: Long) {
        val last = loadThread(threadId).lastOrNull() ?: return
        resolver.update(uri(last.id), ContentValues().apply { put(Sms.READ, 0) }, null, null)
    }

    fun setThreadPinned(threadId: Long, pinned: Boolean) {
        val ids = pinned().toMutableSet()
        if (pinned) ids += threadId.toString() else ids -= threadId.toString()
        preferences().edit().putStringSet(KEY_PINNED, ids).apply()
    }

    fun deleteThread(threadId: Long) {
        resolver.delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), null, null)
    }

    fun deleteMessage(id: Long) {
        resolver.delete(uri(id), null, null)
    }

    private fun uri(id: Long): Uri =
        if (id < 0) ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, -id) else ContentUris.withAppendedId(Sms.CONTENT_URI, id)

    /**
     * Written to the sent box before sending, so a delivery report can name its row; a send that throws
     * removes the row again and the failure reaches the caller.
     */
    fun sendSms(address: String, body: String, subscriptionId: Int?) {
        val sim = subscriptionId ?: SubscriptionManager.getDefaultSmsSubscriptionId()
        val manager = context.getSystemService(SmsManager::class.java).createForSubscriptionId(sim)
        val report = MessageOptions.reportsEnabled(context)
        val values = ContentValues().apply {
            put(Sms.ADDRESS, address)
            put(Sms.BODY, body)
            put(Sms.DATE, System.currentTimeMillis())
            put(Sms.READ, 1)
            put(Sms.SEEN, 1)
            put(Sms.SUBSCRIPTION_ID, sim)
            put(Sms.STATUS, if (report) Sms.STATUS_PENDING else Sms.STATUS_NONE)
        }
        val row = checkNotNull(resolver.insert(Sms.Sent.CONTENT_URI, values))
        try {
            val parts = manager.divideMessage(body)
            val deliveries = if (report) {
                val intent = Intent(context, SmsDeliverReceiver::class.java).setAction(SmsDeliverReceiver.ACTION_SMS_STATUS).setData(row)
                // Mutable, so the platform can add the report's pdu and format.
                val delivery = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                ArrayList(parts.map { delivery })
            } else {
                null
            }
            manager.sendMultipartTextMessage(address, null, parts, null, deliveries)
        } catch (e: Exception) {
            resolver.delete(row, null, null)
            throw e
        }
    }

    /** A SIM's name, with its slot when another SIM has the same name. */
    fun activeSims(): List<SimOption> {
        val sims = context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList.orEmpty()
        return sims.map { sim ->
            val name = sim.displayName?.toString().orEmpty()
            val slot = "SIM ${sim.simSlotIndex + 1}"
            val label = when {
                name.isBlank() -> slot
                sims.count { it.displayName?.toString() == name } > 1 -> "$name ($slot)"
                else -> name
            }
            SimOption(sim.subscriptionId, label)
        }
    }

    fun searchContacts(query: String): List<ContactSuggestion> = ContactResolver.search(context, query)

    /** Calls back on the main thread for any change of the SMS, MMS or thread providers. */
    fun observeMessages(onChange: () -> Unit): ContentObserver {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = onChange()
        }
        listOf(Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI, Telephony.MmsSms.CONTENT_URI).forEach {
            resolver.registerContentObserver(it, true, observer)
        }
        return observer
    }

    fun stopObserving(observer: ContentObserver) {
        resolver.unregisterContentObserver(observer)
    }

    private fun pinned(): Set<String> = preferences().getStringSet(KEY_PINNED, emptySet()).orEmpty()

    private fun preferences(): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private companion object {
        const val PREFERENCES = "conversations"
        const val KEY_PINNED = "pinned_threads"
    }
}
