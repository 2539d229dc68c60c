/*
 * Reads and writes MMS rows in the Android Telephony MMS provider, and joins each row with its
 * addr and part subtables to build ConversationMessage objects. An incoming download starts with
 * notification(), which inserts a placeholder row keyed by content location and subscription.
 * save() then stores the retrieved PDU as a new row, copies ct_l and tr_id from that placeholder,
 * and deletes the placeholder only after every part is written. Transfer progress lives outside
 * the provider, in the "mms_transfer" shared preferences under the key state_<id>, and messages()
 * turns any value it does not recognize into failure text. sent() moves a row to the sent box and
 * records the sent state.
 */
package ru.jalrabex.messages.mms

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import java.io.IOException

import ru.jalrabex.messages.mms.codec.pdu.EncodedStringValue
import ru.jalrabex.messages.mms.codec.pdu.MultimediaMessagePdu
import ru.jalrabex.messages.mms.codec.pdu.NotificationInd
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.MmsAttachment
import ru.jalrabex.messages.recognition.ImportantInfoParser

class MmsStore(private val context: Context) {
    private val resolver = context.contentResolver
    private val base: Uri = Telephony.Mms.CONTENT_URI

    /**
     * Returns MMS rows oldest first, either for one thread or for every thread when threadId is
     * null; rows of other message types, or rows without an address of the needed type, are
     * skipped.
     */
    fun messages(threadId: Long? = null): List<ConversationMessage> {
        val out = ArrayList<ConversationMessage>()
        // Columns are read by index below: 0 id, 1 thread, 2 date in seconds, 3 box, 4
        // subscription, 5 type, 6 read flag.
        val cursor = resolver.query(
            base,
            arrayOf("_id", "thread_id", "date", "msg_box", "sub_id", "m_type", "read"),
            if (threadId == null) null else "thread_id=?",
            if (threadId == null) null else arrayOf(threadId.toString()),
            "date ASC"
        )

        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val type = it.getInt(5)
                // m_type: 128 send req, 132 retrieve conf, 130 notification ind
                if (type !in setOf(128, 132, 130)) continue
                val box = it.getInt(3)
                val notification = type == 130
                // Every box other than the inbox counts as outgoing, so a sent or outbox row shows
                // its recipient (151) instead of its sender.
                val outgoing = box != Telephony.Mms.MESSAGE_BOX_INBOX
                // Address type: 151 = to, 137 = from
                val address = address(id, if (outgoing) 151 else 137)
                // A row whose address is not written yet is a save under way: it shows once complete.
                if (address.isEmpty()) continue
                var text = ""
                val attachments = ArrayList<MmsAttachment>()
                // Parts come back in seq order, so text from several text/plain parts is joined
                // with newlines in that order; SMIL and other content types add nothing.
                context.contentResolver.query(
                    Uri.parse("content://mms/$id/part"),
                    arrayOf("_id", "ct", "text", "name"), null, null, "seq ASC"
                )?.use { parts ->
                    while (parts.moveToNext()) {
                        val contentType = parts.getString(1).orEmpty()
                        val partUri = "content://mms/part/${parts.getLong(0)}"
                        if (contentType == "text/plain") {
                            // The text column is used first; if it is null, the part stream is
                            // read with readMmsBytes(65536) and decoded as UTF-8, and any failure
                            // gives an empty body.
                            val body =
                                parts.getString(2) ?: runCatching {
                                    context.contentResolver.openInputStream(Uri.parse(partUri))
                                        ?.use { String(it.readMmsBytes(65536), Charsets.UTF_8) }
                                }.getOrNull()
                                ?: ""
                            if (text.isNotEmpty()) text += '\n'
                            text += body
                        } else if (
                            contentType.startsWith("image/") ||
                            contentType.startsWith("video/") ||
                            contentType.startsWith("audio/")
                        ) {
                            // Image, video and audio parts keep their part URI for later loading;
                            // a part without a name gets a fixed default label.
                            attachments.add(
                                MmsAttachment(
                                    partUri, contentType, parts.getString(3) ?: "Вложение"
                                )
                            )
                        }
                    }
                }
                val transfer = state(id)
                // Any stored state other than the transfer progress states is shown as a failure
                val state = if (transfer in setOf(
                        "", "Ожидает загрузки", "Загрузка…", "Ожидает отправки", "Отправляется…",
                        "Отправлено"
                    )
                ) {
                    transfer
                } else {
                    if (outgoing) "Не удалось отправить MMS" else "Не удалось загрузить MMS"
                }
                // The id is negated, so MMS row 42 is emitted as -42. The date is multiplied by
                // 1000 because the provider stores seconds, so 1700000000 becomes 1700000000000
                // ms. A negative sub_id becomes null. Important info is parsed from the joined
                // text before the placeholder text is substituted.
                out.add(
                    ConversationMessage(
                        -id,
                        it.getLong(1),
                        address,
                        text.ifBlank { if (notification) "Входящее MMS" else "MMS" },
                        it.getLong(2) * 1000,
                        outgoing,
                        it.getInt(4).takeIf { sub -> sub >= 0 },
                        null,
                        ImportantInfoParser.extract(text),
                        true,
                        attachments,
                        notification,
                        when {
                            // For a sent message, a non-blank label from MmsDelivery replaces the
                            // sent state. A blank state on an outbox row is shown as waiting to
                            // send.
                            state == "Отправлено" ->
                                MmsDelivery.label(context, id).ifBlank { state }

                            state.isBlank() && box == Telephony.Mms.MESSAGE_BOX_OUTBOX ->
                                "Ожидает отправки"

                            else -> state
                        },
                        it.getInt(6) == 0
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns the first addr row of the given type, or an empty string when there is no such row
     * or its address is null.
     */
    private fun address(id: Long, type: Int): String =
        context.contentResolver.query(
            Uri.parse("content://mms/$id/addr"), arrayOf("address"), "type=?",
            arrayOf(type.toString()), null
        )?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()

    /**
     * Returns the id of an existing notification row with the same content location and
     * subscription, so a repeated push reuses it. Returns -1 when the matching row has a different
     * m_type. Only when nothing matches does it insert a new inbox row.
     */
    fun notification(pdu: NotificationInd, subId: Int): Long {
        // ISO-8859-1 maps each byte to one char, so the location bytes pass unchanged into the
        // ct_l text used for matching.
        val location = String(pdu.contentLocation, Charsets.ISO_8859_1)
        resolver.query(
            base,
            arrayOf("_id", "m_type"),
            "ct_l=? AND sub_id=?",
            arrayOf(location, subId.toString()),
            null
        )?.use {
            if (it.moveToFirst()) {
                return if (it.getInt(1) == 130) {
                    it.getLong(0)
                } else {
                    -1L
                }
            }
        }

        // A sender such as "+10000000000/TYPE=PLMN" is cut to "+10000000000"; an empty sender
        // falls back to "MMS" for both the thread and the address row.
        val senderAddress = pdu.from?.string.orEmpty().substringBefore("/TYPE=")
        val sender = senderAddress.ifBlank { "MMS" }
        val values = ContentValues().apply {
            put("thread_id", Telephony.Threads.getOrCreateThreadId(context, sender))
            // Stored in seconds, which matches the multiplication by 1000 in messages().
            put("date", System.currentTimeMillis() / 1000)
            put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
            put("read", 0)
            put("seen", 0)
            put("sub_id", subId)
            put("m_type", 130)
            put("ct_l", location)
            put("tr_id", pdu.transactionId?.let { String(it, Charsets.ISO_8859_1) })
            put("exp", pdu.expiry)
            put("m_size", pdu.messageSize)
            put("v", pdu.mmsVersion)
        }
        val uri = checkNotNull(resolver.insert(base, values))
        val id = ContentUris.parseId(uri)
        insertAddress(id, sender, 137)
        return id
    }

    /**
     * Writes a PDU as a new row, with its address and parts, and returns the new id. Outgoing
     * messages use the first recipient and incoming ones use the sender; a blank address throws
     * before anything is inserted. When existing is set, its ct_l and tr_id are copied, and that
     * row is deleted only after all parts succeed.
     */
    @Throws(IOException::class)
    fun save(
        pdu: MultimediaMessagePdu,
        subId: Int,
        outgoing: Boolean,
        existing: Long? = null
    ): Long {
        val senderAddress = (if (outgoing) pdu.to?.firstOrNull() else pdu.from)
            ?.string.orEmpty()
            .substringBefore("/TYPE=")
        require(senderAddress.isNotBlank()) { "MMS не содержит адрес" }
        val values = ContentValues().apply {
            put("thread_id", Telephony.Threads.getOrCreateThreadId(context, senderAddress))
            // A PDU date of zero or less is replaced by the current time in seconds.
            put("date", pdu.date.takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000))
            put("msg_box", if (outgoing) Telephony.Mms.MESSAGE_BOX_OUTBOX else Telephony.Mms.MESSAGE_BOX_INBOX)
            put("read", if (outgoing) 1 else 0)
            put("seen", if (outgoing) 1 else 0)
            put("sub_id", subId)
            put("m_type", pdu.messageType)
            put("v", pdu.mmsVersion)
            put("ct_t", "application/vnd.wap.multipart.related")
            existing?.let {
                // downloadInfo throws if the existing row is gone, and that happens before the new
                // row is inserted.
                put("ct_l", downloadInfo(it).first)
                put("tr_id", transaction(it))
            }
        }
        val uri = checkNotNull(resolver.insert(base, values))
        val id = ContentUris.parseId(uri)
        val addressType = if (outgoing) 151 else 137
        // Any exception after the row insert deletes the new row and is rethrown; the existing row
        // is not touched on this path.
        try {
            insertAddress(id, senderAddress, addressType)
            val body = pdu.body
            // Caps the part count at 100 and each part at MmsTransport.MAX_BYTES (5 MiB); going
            // over throws IllegalArgumentException and rolls back the row.
            require(body.partsNum <= 100) { "Слишком много вложений MMS" }
            for (index in 0 until body.partsNum) {
                val part = body.getPart(index)
                val contentType = String(part.contentType, Charsets.US_ASCII)
                val data = part.data ?: ByteArray(0)
                require(data.size <= MmsTransport.MAX_BYTES) { "Слишком большое вложение" }
                // Charset 106 is UTF-8
                val partValues = ContentValues().apply {
                    put("ct", contentType)
                    put(
                        "seq",
                        if (contentType == "application/smil") -1 else index
                    )
                    put("chset", part.charset.takeIf { it > 0 } ?: 106)
                    put("name", part.name?.let { String(it, Charsets.UTF_8) } ?: "attachment-$index")
                    put("cid", part.contentId?.let { String(it, Charsets.UTF_8) })
                    put("cl", part.contentLocation?.let { String(it, Charsets.UTF_8) })
                }
                // Text and SMIL parts are stored decoded in the text column, using the part
                // charset or 106. Other parts have their bytes written through the stream of the
                // inserted part URI, so the insert has to come before the write.
                if (contentType == "text/plain" ||
                    contentType == "application/smil"
                ) {
                    partValues.put(
                        "text",
                        EncodedStringValue(part.charset.takeIf { it > 0 } ?: 106, data)
                            .string
                    )
                }
                val partUri = checkNotNull(
                    resolver.insert(Uri.parse("content://mms/$id/part"), partValues)
                )
                if (contentType != "text/plain" &&
                    contentType != "application/smil"
                ) {
                    checkNotNull(resolver.openOutputStream(partUri)).use { it.write(data) }
                }
            }
            // Removing the placeholder last means a failed save leaves the notification row in
            // place for another attempt.
            existing?.let { resolver.delete(ContentUris.withAppendedId(base, it), null, null) }
            return id
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun insertAddress(messageId: Long, address: String, type: Int) {
        val values = ContentValues().apply {
            put("address", address); put("type", type); put("charset", 106)
        }
        checkNotNull(resolver.insert(Uri.parse("content://mms/$messageId/addr"), values))
    }

    /**
     * Returns true only if a cursor comes back and contains the row; a null cursor counts as
     * absent.
     */
    fun exists(id: Long): Boolean =
        resolver.query(ContentUris.withAppendedId(base, id), arrayOf("_id"), null, null, null)
            ?.use { it.moveToFirst() } ?: false

    /**
     * Returns an empty string when the row is missing or has no transaction id.
     */
    fun transaction(id: Long): String =
        resolver.query(
            ContentUris.withAppendedId(base, id), arrayOf("tr_id"), null, null, null
        )?.use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }.orEmpty()

    fun state(id: Long): String =
        context.getSharedPreferences("mms_transfer", Context.MODE_PRIVATE)
            .getString("state_$id", "") ?: ""

    /**
     * commit() writes synchronously before notifyChange, so an observer that queries messages()
     * again reads the new state.
     */
    fun state(id: Long, state: String) {
        context.getSharedPreferences("mms_transfer", Context.MODE_PRIVATE)
            .edit().putString("state_$id", state).commit()
        resolver.notifyChange(base, null)
    }

    /**
     * Moves the row to the sent box and then stores the sent state, which messages() replaces with
     * the delivery label when that label is available.
     */
    fun sent(id: Long) {
        resolver.update(
            ContentUris.withAppendedId(base, id),
            ContentValues().apply { put("msg_box", Telephony.Mms.MESSAGE_BOX_SENT) },
            null, null
        )
        state(id, "Отправлено")
    }

    /**
     * Returns the content location and subscription of a row, and throws IllegalStateException
     * when the row no longer exists.
     */
    fun downloadInfo(id: Long): Pair<String, Int> =
        resolver.query(
            ContentUris.withAppendedId(base, id),
            arrayOf("ct_l", "sub_id"),
            null, null, null
        )!!.use { cursor ->
            check(cursor.moveToFirst()) { "MMS больше не существует" }
            cursor.getString(0) to cursor.getInt(1)
        }
}
