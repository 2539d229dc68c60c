// Stand-in for the modem and the carrier's MMSC: answers the app's SmsManager calls as a carrier would.
package ru.jalrabex.messages.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Telephony
import android.telephony.CarrierConfigManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.SmsHeader
import com.google.android.mms.pdu_alt.GenericPdu
import java.io.File
import java.net.URLConnection
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.random.Random
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers
import ru.jalrabex.messages.mms.codec.pdu.EncodedStringValue
import ru.jalrabex.messages.mms.codec.pdu.NotifyRespInd
import ru.jalrabex.messages.mms.codec.pdu.PduBody
import ru.jalrabex.messages.mms.codec.pdu.PduComposer
import ru.jalrabex.messages.mms.codec.pdu.PduParser
import ru.jalrabex.messages.mms.codec.pdu.PduPart
import ru.jalrabex.messages.mms.codec.pdu.SendReq
import com.android.internal.telephony.gsm.SmsMessage as GsmMessage

/**
 * SmsManager as the carrier answers it: texts are sent at once (sent intents get RESULT_OK) and
 * recorded, delivery reports come when [reportDelivery] is called; the MMSC takes SendReq and
 * NotifyRespInd PDUs and serves the messages that [receiveMms] puts on it. Incoming SMS and WAP
 * pushes reach the app's receivers as Android delivers them to the default SMS app.
 */
@Implements(SmsManager::class)
class Modem : ShadowSmsManager() {
    @RealObject
    private lateinit var manager: SmsManager

    @Implementation
    fun getCarrierConfigValues(): Bundle = Bundle(CarrierConfigManager.getDefaultConfig())

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String,
        scAddress: String?,
        parts: ArrayList<String>,
        sentIntents: ArrayList<PendingIntent>?,
        deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        check(!failTexts) { "Нет связи с сетью" }
        // Robolectric's shadow checks the arguments as SmsManager does and keeps the last ones.
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        texts += Text(manager.subscriptionId, destinationAddress, parts.joinToString(""))
        deliveryIntents?.forEach { reports += destinationAddress to it }
        sentIntents?.forEach { it.send(app, Activity.RESULT_OK, null) }
    }

    @Implementation
    override fun sendMultimediaMessage(context: Context, contentUri: Uri, locationUrl: String?, configOverrides: Bundle?, sentIntent: PendingIntent?) {
        val pdu = PduParser(context.contentResolver.openInputStream(contentUri)!!.use { it.readBytes() }).parse()
        mmsc += pdu
        // A SendReq gets a SendConf (response status ok) naming the message id its DeliveryInd will carry.
        val response = (pdu as? SendReq)?.let { request ->
            val id = "msg-${mmsc.size}"
            sentMms += Triple(manager.subscriptionId, id, request)
            Headers().octet(0x8C, 0x81).text(0x98, String(request.transactionId)).octet(0x8D, 0x92)
                .octet(0x92, 0x80).text(0x8B, id).bytes()
        }
        sentIntent?.send(context, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, response))
    }

    @Implementation
    override fun downloadMultimediaMessage(context: Context, locationUrl: String, contentUri: Uri, configOverrides: Bundle?, downloadedIntent: PendingIntent?) {
        val message = held[locationUrl]
        if (failDownloads || message == null) {
            downloadedIntent?.send(context, SmsManager.MMS_ERROR_HTTP_FAILURE, null)
            return
        }
        context.contentResolver.openOutputStream(contentUri)!!.use { it.write(message.retrieveConf) }
        downloadedIntent?.send(context, Activity.RESULT_OK, null)
    }

    data class Text(val sim: Int, val address: String, val body: String)

    private class Held(val sim: Int, val from: String, val transactionId: String, val retrieveConf: ByteArray)

    /** MMS headers written with the codec's own encoders, for the PDUs that PduComposer does not make. */
    private class Headers : PduComposer(app, GenericPdu()) {
        fun octet(header: Int, value: Int) = apply { appendOctet(header); appendOctet(value) }
        fun text(header: Int, value: String) = apply { appendOctet(header); appendTextString(value) }
        fun long(header: Int, value: Long) = apply { appendOctet(header); appendLongInteger(value) }

        /** A value-length, then a token and an address (From) or a long integer (Expiry). */
        fun valued(header: Int, token: Int, value: Any) = apply {
            val bytes = Headers().apply { if (value is Long) appendLongInteger(value) else appendTextString(value.toString()) }.bytes()
            appendOctet(header); appendValueLength(bytes.size + 1L); appendOctet(token); arraycopy(bytes, 0, bytes.size)
        }

        fun bytes(): ByteArray = mMessage.toByteArray()
    }

    companion object {
        private val app get() = ApplicationProvider.getApplicationContext<Application>()

        /** Every text sent, in order. */
        val texts = mutableListOf<Text>()

        /** Every PDU the MMSC received, in order: SendReq and NotifyRespInd. */
        val mmsc = mutableListOf<GenericPdu>()

        /** While true, the MMSC answers downloads with an HTTP failure. */
        var failDownloads = false

        /** While true, sending a text throws, as SmsManager does for a request it cannot take. */
        var failTexts = false

        private val reports = mutableListOf<Pair<String, PendingIntent>>()
        private val sentMms = mutableListOf<Triple<Int, String, SendReq>>()
        private val held = LinkedHashMap<String, Held>()

        fun reset() {
            texts.clear(); mmsc.clear(); reports.clear(); sentMms.clear(); held.clear(); failDownloads = false; failTexts = false
            // Each test has its own data directory, while FileProvider keeps the roots it found first.
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
            // Robolectric sends every broadcast as the app; these stand for the telephony system's permissions.
            shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS, Manifest.permission.BROADCAST_WAP_PUSH)
        }

        /** An SMS from [from] arrives on [sim]: long text in concatenated parts, delivered as one SMS_DELIVER. */
        fun receiveSms(from: String, text: String, sim: Int = Phone.SIM_1) {
            val parts = SmsManager.getSmsManagerForSubscriptionId(sim).divideMessage(text)
            val reference = Random.nextInt(256)
            val pdus = parts.mapIndexed { index, part ->
                val header = if (parts.size == 1) null else SmsHeader.toByteArray(SmsHeader().apply {
                    concatRef = SmsHeader.ConcatRef().apply { refNumber = reference; seqNumber = index + 1; msgCount = parts.size; isEightBits = true }
                })
                // The framework encodes the address and text as for sending; a deliver PDU carries the
                // same fields without TP-MR, with the service centre time stamp after TP-DCS.
                val submit = GsmMessage.getSubmitPdu(null, from, part, false, header).encodedMessage
                val dcs = 4 + (submit[2] + 1) / 2 + 1
                byteArrayOf(0, (0x04 or (submit[0].toInt() and 0x40)).toByte()) +
                    submit.copyOfRange(2, dcs + 1) + timestamp() + submit.copyOfRange(dcs + 1, submit.size)
            }
            deliver(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("pdus", pdus.toTypedArray<Any>())
                .putExtra("format", "3gpp"), sim)
        }

        /** Every sent text that asked for a delivery report gets one: received by the recipient. */
        fun reportDelivery() {
            reports.forEachIndexed { reference, (address, intent) ->
                val submit = GsmMessage.getSubmitPdu(null, address, "", false).encodedMessage
                val recipient = submit.copyOfRange(2, 4 + (submit[2] + 1) / 2)
                // Status report: no SMSC, TP-MTI 10, TP-MR, TP-RA, TP-SCTS, TP-DT, TP-ST 0 (received).
                val pdu = byteArrayOf(0, 0x06, reference.toByte()) + recipient + timestamp() + timestamp() + 0.toByte()
                intent.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", pdu).putExtra("format", "3gpp"))
            }
            reports.clear()
        }

        /** An MMS for this phone reaches the MMSC, which pushes its notification; returns its location. */
        fun receiveMms(from: String, text: String, image: File? = null, sim: Int = Phone.SIM_1): String {
            val location = "http://mmsc.example.ru/m/${held.size + 1}"
            val request = SendReq().apply {
                // To: this phone's number on that SIM.
                this.from = EncodedStringValue(from); addTo(EncodedStringValue("+7900000000$sim"))
                date = System.currentTimeMillis() / 1000
                body = PduBody().apply {
                    addPart(PduPart().apply { contentType = "text/plain".toByteArray(); charset = 106; contentLocation = "text.txt".toByteArray(); data = text.toByteArray() })
                    image?.let {
                        addPart(PduPart().apply { contentType = URLConnection.guessContentTypeFromName(it.name).toByteArray(); contentLocation = it.name.toByteArray(); name = it.name.toByteArray(); data = it.readBytes() })
                    }
                }
            }
            // An M-Retrieve.conf has the headers and body of the M-Send.req that PduComposer makes, under
            // its own message type.
            val retrieveConf = PduComposer(app, request).make()!!.also { it[1] = 0x84.toByte() }
            held[location] = Held(sim, from, String(request.transactionId), retrieveConf)
            push(location)
            return location
        }

        /** The MMSC pushes the notification of the message it holds at [location] (again). */
        fun push(location: String) {
            val message = held.getValue(location)
            wapPush(Headers().octet(0x8C, 0x82).text(0x98, message.transactionId).octet(0x8D, 0x92)
                .valued(0x89, 0x80, "${message.from}/TYPE=PLMN")
                .octet(0x8A, 0x80).long(0x8E, message.retrieveConf.size.toLong())
                .valued(0x88, 0x81, 7 * 24 * 60 * 60L)
                .text(0x83, location).bytes(), message.sim)
        }

        /** Each sent MMS that asked for a delivery report gets a DeliveryInd: retrieved by the recipient. */
        fun reportMmsDelivery() {
            sentMms.filter { it.third.deliveryReport == 0x80 }.forEach { (sim, id, request) ->
                wapPush(Headers().octet(0x8C, 0x86).octet(0x8D, 0x92).text(0x8B, id)
                    .text(0x97, "${request.to.first().string}/TYPE=PLMN").long(0x85, System.currentTimeMillis() / 1000)
                    .octet(0x95, 0x81).bytes(), sim)
            }
            sentMms.clear()
        }

        /** One line per PDU the MMSC received. */
        fun mmscLog(): List<String> = mmsc.map { pdu ->
            when (pdu) {
                is SendReq -> "SendReq → ${pdu.to.joinToString { it.string }}: " + (0 until pdu.body.partsNum).joinToString {
                    val part = pdu.body.getPart(it)
                    // The parser leaves an empty part without data.
                    val type = String(part.contentType)
                    val data = part.data ?: ByteArray(0)
                    if (type == "text/plain") "$type «${String(data)}»" else "$type ${data.size} Б"
                }
                is NotifyRespInd -> "NotifyRespInd ${String(pdu.transactionId)}: статус ${pdu.status}"
                else -> pdu.javaClass.simpleName
            }
        }

        private fun wapPush(pdu: ByteArray, sim: Int) = deliver(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
                .putExtra("data", pdu),
            sim,
        )

        /** Android delivers these only to the default SMS app's receiver for them, with the SIM they came on. */
        private fun deliver(intent: Intent, sim: Int) {
            if (!app.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)) return
            val receiver = app.packageManager.queryBroadcastReceivers(intent.setPackage(app.packageName), 0).single().activityInfo
            SubscriptionManager.putSubscriptionIdExtra(intent.setClassName(receiver.packageName, receiver.name), sim)
            app.sendBroadcast(intent)
        }

        /** TP-SCTS: UTC time in swapped semi-octets. */
        private fun timestamp(): ByteArray {
            val t = ZonedDateTime.now(ZoneOffset.UTC)
            return listOf(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second, 0)
                .map { (it % 10 shl 4 or it / 10).toByte() }.toByteArray()
        }
    }
}
