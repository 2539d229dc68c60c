/*
 * Sends and downloads MMS by writing a PDU file and a JSON job file, both named by a random token,
 * into one transfer directory and then scheduling WorkManager stages that lead back into start.
 * send builds a SendReq from the text plus one media part, download creates an empty PDU file to
 * receive content, and acknowledge composes a NotifyRespInd to send back. Each records its job
 * through persistJob, sets the message state in MmsStore where it applies, and enqueues the
 * "start" stage. start marks the job dispatched before handing a content URI to SmsManager, so a
 * rerun only waits for the result broadcast or the ten-minute timeout.
 */
package ru.jalrabex.messages.mms

import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import androidx.core.content.FileProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import ru.jalrabex.messages.mms.codec.pdu.EncodedStringValue
import ru.jalrabex.messages.mms.codec.pdu.NotifyRespInd
import ru.jalrabex.messages.mms.codec.pdu.PduBody
import ru.jalrabex.messages.mms.codec.pdu.PduComposer
import ru.jalrabex.messages.mms.codec.pdu.PduPart
import ru.jalrabex.messages.mms.codec.pdu.SendReq
import ru.jalrabex.messages.settings.MessageOptions

/** Sends and downloads MMS through the platform SmsManager, staging PDUs and job files in app storage. */
object MmsTransport {
    /**
     * Upper bound for the carrier size limit used in send, which is 5,242,880 bytes.
     */
    const val MAX_BYTES = 5 * 1024 * 1024
    /**
     * mkdirs runs on every call, so callers can write into the returned directory at once; it
     * holds both the .pdu and the .json file of every job.
     */
    fun directory(context: Context) = File(context.filesDir, "mms-transfer").apply { mkdirs() }

    /**
     * An invalid subId throws instead of falling back, for example when no default SMS
     * subscription exists.
     */
    private fun manager(context: Context, subId: Int) =
        if (SubscriptionManager.isValidSubscriptionId(subId)) context.getSystemService(SmsManager::class.java).createForSubscriptionId(subId)
        else throw IllegalArgumentException("Выберите SIM для MMS")

    /**
     * The default SMS role is checked first, then the MMS option; either failure throws
     * IllegalStateException with a message meant for the user.
     */
    fun requireAccess(context: Context, developerTest: Boolean = false) {
        if (!context.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS))
            throw IllegalStateException("Назначьте приложение основным для SMS")
        if (!MessageOptions.enabled(context)) throw IllegalStateException("Включите поддержку MMS в настройках")
    }

    /**
     * All validation and media preparation finish before anything is stored, so an exception up to
     * the compose step leaves no message record or job file.
     */
    fun send(context: Context, address: String, text: String, attachment: Uri, selectedSub: Int?, developerTest: Boolean = false) {
        requireAccess(context, developerTest)
        // Only one recipient is accepted, because semicolons or commas would separate several
        // addresses.
        if (address.isBlank() || address.any { it == ';' || it == ',' })
            throw IllegalArgumentException("Выберите одного получателя")
        // A null selectedSub falls back to the default SMS subscription, which manager then
        // validates.
        val subId = selectedSub ?: SubscriptionManager.getDefaultSmsSubscriptionId()
        // Carrier message size limit, clamped to 32 KB..5 MB; oversized media is rejected locally.
        val manager = manager(context, subId)
        val carrier = manager.carrierConfigValues
        // Worked examples: a carrier value of 10,000 rises to 32,768, 8 MB falls to 5,242,880, and
        // missing config gives 307,200.
        val maxBytes = (carrier?.getInt("maxMessageSize", 300 * 1024) ?: 300 * 1024).coerceIn(32 * 1024, MAX_BYTES)
        // An unknown type becomes "", which fails all three prefix tests below.
        val attachmentType = context.contentResolver.getType(attachment).orEmpty()
        if (!attachmentType.startsWith("image/") && !attachmentType.startsWith("video/") && !attachmentType.startsWith("audio/"))
            throw IllegalArgumentException("Выберите изображение, видео или аудио")
        // Images other than GIF are re-encoded as JPEG with a target of maxBytes minus 16 KB;
        // GIFs, video and audio keep their original bytes and type.
        val (type, data) = if (attachmentType.startsWith("image/") && attachmentType != "image/gif") {
            val imageConfig: Bundle = manager.carrierConfigValues
            "image/jpeg" to prepareMmsImage(
                context,
                attachment,
                maxBytes - 16 * 1024,
                imageConfig.getInt("maxImageWidth", 1280).coerceIn(160, 1920),
                imageConfig.getInt("maxImageHeight", 1280).coerceIn(160, 1920),
            )
        } else attachmentType to checkNotNull(context.contentResolver.openInputStream(attachment)).use { it.readMmsBytes(maxBytes + 1) }
        // Leaves 8 KB of room for headers and the SMIL and text parts; with maxBytes at 307,200
        // the media must stay below 299,008 bytes.
        if (data.size >= maxBytes - 8 * 1024) throw IllegalArgumentException("Вложение слишком большое: лимит оператора ${maxBytes / 1024} КБ. Выберите файл меньшего размера.")
        val request = SendReq().apply {
            // The transaction id is a random UUID encoded as ASCII bytes, so each send gets a new
            // one.
            transactionId = UUID.randomUUID().toString().toByteArray(Charsets.US_ASCII); addTo(EncodedStringValue(address))
            // date is in seconds since the epoch; expiry is 604,800 seconds, which is seven days.
            date = System.currentTimeMillis() / 1000; messageClass = "personal".toByteArray(); expiry = 7 * 24 * 60 * 60L
            // 128 = yes, 129 = no
            messageSize = data.size.toLong(); deliveryReport = if (MessageOptions.reportsEnabled(context)) 128 else 129; readReport = 129
            // The parts are SMIL layout, text, then media; the SMIL refers to the others by their
            // contentLocation values "text.txt" and "attachment", so those names must stay in
            // step.
            body = PduBody().apply {
                // Any type that is neither image nor video is placed in the SMIL as audio.
                val kind = when { type.startsWith("image/") -> "img"; type.startsWith("video/") -> "video"; else -> "audio" }
                addPart(PduPart().apply { contentType = "application/smil".toByteArray(); contentId = "smil".toByteArray(); contentLocation = "smil.xml".toByteArray()
                    setData("<smil><head><layout><root-layout/></layout></head><body><par dur=\"5000ms\"><text src=\"text.txt\"/><$kind src=\"attachment\"/></par></body></smil>".toByteArray()) })
                // charset 106 is UTF-8
                addPart(PduPart().apply { contentType = "text/plain".toByteArray(); charset = 106; contentId = "text".toByteArray(); contentLocation = "text.txt".toByteArray(); name = "text.txt".toByteArray(); setData(text.toByteArray()) })
                addPart(PduPart().apply { contentType = type.toByteArray(); contentId = "media".toByteArray(); contentLocation = "attachment".toByteArray(); name = "attachment".toByteArray(); setData(data) })
            }
        }
        val pdu = PduComposer(context, request).make() ?: throw IllegalStateException("Не удалось подготовить MMS")
        // Checked again after composing, because headers and the SMIL and text parts add to the
        // media size.
        if (pdu.size > maxBytes) throw IllegalArgumentException("Сообщение превышает лимит оператора")
        // The message is saved first so that its id can go into the delivery record and the job
        // file.
        val id = MmsStore(context).save(request, subId, true)
        MmsDelivery.requested(context, id, request.deliveryReport == 128)
        val token = UUID.randomUUID().toString()
        File(directory(context), "$token.pdu").writeBytes(pdu)
        // The PDU and the job JSON are written before enqueue because the worker finds them by
        // token.
        persistJob(context, token, id, subId, download = false, developerTest = developerTest); MmsStore(context).state(id, "Ожидает отправки"); enqueue(context, token, "start")
    }

    fun download(context: Context, id: Long, developerTest: Boolean = false) {
        requireAccess(context, developerTest)
        val store = MmsStore(context)
        // Returns silently if a download is already queued or running, so repeated requests start
        // no duplicate job.
        if (store.state(id) in setOf("Загрузка…", "Ожидает загрузки")) return
        val (location, subId) = store.downloadInfo(id)
        // Only http or https locations are passed to the platform downloader.
        if (Uri.parse(location).scheme !in setOf("http", "https"))
            throw IllegalArgumentException("Некорректный адрес MMS")
        // Called only to validate subId, so an invalid SIM throws before any file is created.
        manager(context, subId)
        // The empty file is the target the platform writes the downloaded PDU into.
        val token = UUID.randomUUID().toString(); File(directory(context), "$token.pdu").createNewFile()
        persistJob(context, token, id, subId, download = true, location, developerTest); store.state(id, "Ожидает загрузки"); enqueue(context, token, "start")
    }

    /**
     * The work name joins token and stage, and with KEEP a second enqueue of the same stage for
     * the same token is ignored while the first work is still held.
     */
    fun enqueue(context: Context, token: String, stage: String, code: Int = 0) {
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "mms-$token-$stage",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<MmsWorker>()
                    .setInputData(workDataOf("token" to token, "stage" to stage, "code" to code))
                    .apply { if (stage == "timeout") setInitialDelay(10, TimeUnit.MINUTES) }.build()
            )
    }

    /**
     * Returns without doing anything when there is no transaction id to acknowledge.
     */
    fun acknowledge(context: Context, id: Long, subId: Int, transaction: String, location: String, developerTest: Boolean) {
        if (transaction.isBlank()) return
        // MMS version 1.2 (18), status retrieved (129)
        val ack = NotifyRespInd(18, transaction.toByteArray(Charsets.ISO_8859_1), 129)
        val pdu = checkNotNull(PduComposer(context, ack).make())
        val token = UUID.randomUUID().toString(); File(directory(context), "$token.pdu").writeBytes(pdu)
        persistJob(context, token, id, subId, download = false, developerTest = developerTest)
        // Rereads the JSON that persistJob just wrote and adds the ack flag, which start checks to
        // leave the message state unchanged.
        val file = File(directory(context), "$token.json"); val job = JSONObject(file.readText()).put("ack", true)
        // ackLocation is passed to sendMultimediaMessage as its location only when the carrier
        // config enables it.
        if (manager(context, subId).carrierConfigValues?.getBoolean("enabledNotifyWapMMSC", false) == true) job.put("ackLocation", location)
        file.writeText(job.toString()); enqueue(context, token, "start")
    }

    private fun persistJob(context: Context, token: String, id: Long, subId: Int, download: Boolean, location: String = "", developerTest: Boolean = false) {
        File(directory(context), "$token.json").writeText(JSONObject().put("id", id).put("sub", subId)
            .put("download", download).put("location", location).put("developerTest", developerTest)
            .put("transaction", if (download) MmsStore(context).transaction(id) else "").toString())
        // commit writes synchronously, so the mapping exists before the caller enqueues; it
        // replaces any earlier token for the same id, including with an ack job.
        context.getSharedPreferences("mms_transfer", Context.MODE_PRIVATE).edit().putString("active_$id", token).commit()
    }

    fun start(context: Context, token: String, job: JSONObject) {
        requireAccess(context, job.optBoolean("developerTest"))
        val id = job.getLong("id"); val download = job.getBoolean("download")
        // A job whose message was deleted ends with an exception.
        if (!MmsStore(context).exists(id)) throw IllegalStateException("MMS удалено")
        if (job.optBoolean("dispatched")) {
            // Already handed to the platform; only wait for the result or the timeout.
            enqueue(context, token, "timeout")
            return
        }
        job.put("dispatched", true)
        // The dispatched flag is saved before the platform call, so a rerun after this point only
        // schedules the timeout and never sends twice.
        File(directory(context), "$token.json").writeText(job.toString())
        // The platform reads or writes the PDU through this content URI instead of a file path.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.mms.files", File(directory(context), "$token.pdu"))
        val callback = Intent(context, MmsResultReceiver::class.java).setAction("${context.packageName}.MMS_RESULT")
            .setData(Uri.parse("jalrabex-mms:$token")).putExtra("token", token)
        // The token's hash as request code and the token in the data URI keep each job's
        // PendingIntent separate; FLAG_MUTABLE lets the platform add result extras.
        val pending = PendingIntent.getBroadcast(context, token.hashCode(), callback, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // Acknowledgements leave the message state unchanged.
        if (!job.optBoolean("ack")) MmsStore(context).state(id, if (download) "Загрузка…" else "Отправляется…")
        // Fallback in case the result broadcast never arrives.
        enqueue(context, token, "timeout")
        val manager = manager(context, job.getInt("sub"))
        // Downloads write into the empty file made by download, while sends, including
        // acknowledgements, read the composed PDU.
        if (download) manager.downloadMultimediaMessage(context, job.getString("location"), uri, Bundle.EMPTY, pending)
        else manager.sendMultimediaMessage(context, uri, job.optString("ackLocation").takeIf { it.isNotBlank() }, Bundle.EMPTY, pending)
    }
}
