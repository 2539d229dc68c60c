/*
 * Finishes one MMS transfer in the background, keyed by a token that names a JSON job file and its
 * .pdu and .response companions in the transport directory. A "start" stage hands the job to
 * MmsTransport. A "timeout" stage marks the message failed unless it was acknowledged. Otherwise
 * the result code decides: downloads parse, store and acknowledge the retrieved PDU and then
 * notify, while sends check the send confirmation and record delivery. The timeout, success and
 * failure paths all clear the files, the timeout work and the active_ preference entry, which
 * guards against stale runs.
 */
package ru.jalrabex.messages.mms

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.jalrabex.messages.mms.codec.pdu.PduParser
import ru.jalrabex.messages.mms.codec.pdu.RetrieveConf
import ru.jalrabex.messages.mms.codec.pdu.SendConf
import ru.jalrabex.messages.sms.MessageNotifications

class MmsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val token = inputData.getString("token") ?: return@withContext Result.failure()
        // Rejects anything but 36 lowercase hex or dash characters, so the token cannot put path
        // separators into the file names built from it.
        if (!token.matches(Regex("[a-f0-9-]{36}"))) return@withContext Result.failure()
        val appContext = applicationContext
        val work = File(MmsTransport.directory(appContext), "$token.json")
        // A missing job file means the transfer was already cleaned up, and returning success
        // keeps WorkManager from retrying.
        if (!work.exists()) return@withContext Result.success()
        val json = JSONObject(work.readText())
        val id = json.getLong("id"); val store = MmsStore(appContext)
        // Only the token recorded as active for this message id may proceed. A missing entry or a
        // superseded token exits quietly.
        if (!appContext.getSharedPreferences("mms_transfer", Context.MODE_PRIVATE).getString("active_$id", null).equals(token)) return@withContext Result.success()
        try {
            val stage = inputData.getString("stage")
            if (stage == "start") { MmsTransport.start(appContext, token, json); return@withContext Result.success() }
            if (stage == "timeout") { if (!json.optBoolean("ack")) store.state(id, if (json.optBoolean("download")) "Не удалось загрузить MMS" else "Не удалось отправить MMS"); cleanup(appContext, token, id); return@withContext Result.success() }
            val code = inputData.getInt("code", 0)
            // Any code other than RESULT_OK goes to the catch block, which marks the message
            // failed and cleans up.
            if (code != Activity.RESULT_OK) throw IllegalStateException("Не удалось выполнить MMS")
            if (json.getBoolean("download")) {
                if (!appContext.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)) throw IllegalStateException("Верните приложению роль SMS и повторите загрузку")
                // Accepts 1 byte to MAX_BYTES (5 MiB); an empty file is rejected.
                val raw = File(MmsTransport.directory(appContext), "$token.pdu"); if (raw.length() !in 1L..MmsTransport.MAX_BYTES) throw IllegalArgumentException("Некорректный размер MMS")
                val retrieve = PduParser(raw.readBytes()).parse() as? RetrieveConf ?: throw IllegalStateException("Оператор вернул некорректное MMS")
                // Only retrieve statuses 0 and 128 count as success. Any other value goes to the
                // catch block.
                if (retrieve.retrieveStatus != 0 && retrieve.retrieveStatus != 128) throw IllegalStateException("Ошибка загрузки MMS")
                if (!store.exists(id)) throw IllegalStateException("MMS удалено")
                val localId = store.save(retrieve, json.getInt("sub"), false, id)
                MmsTransport.acknowledge(appContext, localId, json.getInt("sub"), json.optString("transaction"), json.getString("location"), json.optBoolean("developerTest"))
                // The stored message is found under the negated local id. If none matches, first
                // throws after the acknowledgement has already gone out.
                val savedMessage = store.messages().first { it.id == -localId }
                MessageNotifications.show(appContext, savedMessage.address, savedMessage.body, savedMessage.timestamp, savedMessage.threadId)
            } else if (!json.optBoolean("ack")) {
                // A missing .response file yields null, which the check allows. A parsed SendConf
                // must have status 128.
                val response = File(MmsTransport.directory(appContext), "$token.response").let { if (it.exists()) PduParser(it.readBytes()).parse() as? SendConf else null }
                check(response == null || response.responseStatus == 128)
                store.sent(id); MmsDelivery.sent(appContext, id, json.getInt("sub"), response)
            }
            cleanup(appContext, token, id)
            Result.success()
        } catch (e: Exception) {
            // An acknowledged transfer keeps its state, and only the files and guard are removed.
            if (!json.optBoolean("ack")) store.state(id, if (json.optBoolean("download")) "Не удалось загрузить MMS" else "Не удалось отправить MMS")
            cleanup(appContext, token, id)
            Result.failure()
        }
    }
    private fun cleanup(context: Context, token: String, id: Long) {
        File(MmsTransport.directory(context), "$token.response").delete(); WorkManager.getInstance(context).cancelUniqueWork("mms-$token-timeout"); File(MmsTransport.directory(context), "$token.pdu").delete(); File(MmsTransport.directory(context), "$token.json").delete()
        // commit writes synchronously, so the active_ guard is gone before the worker returns.
        context.getSharedPreferences("mms_transfer", Context.MODE_PRIVATE).edit().remove("active_$id").commit()
    }
}
