package ru.jalrabex.messages.sms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.jalrabex.messages.ConversationActivity
import ru.jalrabex.messages.R
import ru.jalrabex.messages.contacts.ContactResolver
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.otp.EXTRA_OTP
import ru.jalrabex.messages.otp.OtpActionSettings
import ru.jalrabex.messages.otp.OtpParser
import ru.jalrabex.messages.otp.PasteOtpReceiver
import ru.jalrabex.messages.recognition.ImportantInfoParser

object MessageNotifications {
    private const val CHANNEL = "messages"

    /**
     * One notification per thread (its id is the thread id), so a newer message replaces the older
     * one. Code actions follow the code settings; call and open actions the detection settings.
     */
    fun show(context: Context, address: String, body: String, timestamp: Long, threadId: Long) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        val contact = ContactResolver.lookup(context, address)
        val name = contact?.displayName ?: address
        val code = OtpParser.extract(body)
        val conversation = ConversationSummary(threadId, address, name, contact?.photoUri, contact != null, body, timestamp, 1, code)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        fun activity(intent: Intent) = PendingIntent.getActivity(context, threadId.toInt(), intent, flags)
        fun broadcast(receiver: Class<*>) =
            PendingIntent.getBroadcast(context, threadId.toInt(), Intent(context, receiver).putExtra(EXTRA_OTP, code), flags)
        val builder = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_messages)
            .setContentTitle(name).setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setWhen(timestamp).setShowWhen(true).setAutoCancel(true)
            .setContentIntent(activity(ConversationActivity.createMainRoutingIntent(context, conversation)))
        if (code != null && OtpActionSettings.isCopyActionEnabled(context))
            builder.addAction(0, "Скопировать код", broadcast(CopyCodeReceiver::class.java))
        if (code != null && OtpActionSettings.canShowPasteAction(context))
            builder.addAction(0, "Вставить код", broadcast(PasteOtpReceiver::class.java))
        val information = ImportantInfoParser.extract(body)
        information.phoneNumbers.firstOrNull()?.takeIf { OtpActionSettings.isPhoneDetectionEnabled(context) }?.let {
            builder.addAction(0, "Позвонить", activity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.dialValue}"))))
        }
        information.links.firstOrNull()?.takeIf { OtpActionSettings.isLinkDetectionEnabled(context) }?.let {
            builder.addAction(0, "Открыть ссылку", activity(Intent(Intent.ACTION_VIEW, Uri.parse(it.uriValue))))
        }
        // Before Android 13 the permission does not exist and notifications need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            manager.notify(threadId.toInt(), builder.build())
        }
    }
}
