/*
 * Checks what an incoming SMS produces: the stored conversation, and the notification with its
 * title, tap target and action buttons. A last test covers the quick-reply service. receive() has
 * Modem deliver text from one fixed number on SIM_2, drains pending work and returns the single
 * posted notification, so tests call it after changing a setting and read the buttons it offers.
 * Action titles, and the intents behind their PendingIntents, are pulled out through Robolectric
 * shadows.
 */
package ru.jalrabex.messages.sms

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ru.jalrabex.messages.ConversationActivity
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.otp.OtpAccessibilityService
import ru.jalrabex.messages.otp.OtpActionSettings
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.stubs.ContactsProvider
import ru.jalrabex.messages.stubs.Modem
import ru.jalrabex.messages.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class IncomingSmsTest {
    private val app = Phone.start()
    private val repository = MessagesRepository(app)
    /** Longer than one SMS: it arrives in two parts. */
    private val code = "Ваш код подтверждения: 482913. Никому не сообщайте его, даже сотрудникам банка."

    private fun receive(text: String): Notification {
        Modem.receiveSms("+79991234567", text, Phone.SIM_2)
        Phone.drain()
        // single() demands exactly one notification. Tests that receive twice expect the second to
        // take the place of the first.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    /**
     * actions is null when there are no buttons, so orEmpty turns that case into an empty list.
     */
    private val Notification.titles get() = actions.orEmpty().map { it.title.toString() }

    /**
     * The shadow returns the Intent the PendingIntent was built from, so its extras and data can
     * be checked without firing it.
     */
    private fun Notification.Action.intent() = shadowOf(actionIntent).savedIntent

    @Test
    fun codeFromContactIsStoredAndCopiedFromItsNotification() {
        ContactsProvider.add(app, "Мама", "+79991234567")
        val notification = receive(code)

        val conversation = repository.loadConversations().single()
        // The contact's name replaces the number, the body keeps both parts joined, and the code
        // 482913 is extracted.
        assertEquals(listOf("Мама", code, "482913"), listOf(conversation.displayName, conversation.body, conversation.otpCode))
        assertEquals(Phone.SIM_2, repository.loadThread(conversation.threadId).single().subscriptionId)
        assertEquals("Мама", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification must open exactly this conversation's thread.
        val opened = ConversationActivity.conversationFromIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals(conversation.threadId, opened?.threadId)
        assertEquals(listOf("Скопировать код"), notification.titles)

        // Firing the copy action must put the code on the clipboard and confirm it with a toast.
        notification.actions[0].actionIntent.send()
        Phone.drain()
        assertEquals("482913", app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text)
        assertEquals("Код 482913 скопирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pasteActionNeedsTheSettingAndTheService() {
        OtpActionSettings.setPasteActionEnabled(app, true)
        // With only the setting on and no accessibility service enabled, the copy button is the
        // only one.
        assertEquals(listOf("Скопировать код"), receive(code).titles)

        val service = AccessibilityServiceInfo()
        // AccessibilityServiceInfo is given, by reflection, a ResolveInfo that names this
        // package's OtpAccessibilityService, so the manager reports that service as enabled.
        ReflectionHelpers.setField(service, "mResolveInfo", ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = OtpAccessibilityService::class.java.name }
        })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        val paste = receive(code).actions.single { it.title == "Вставить код" }
        // The paste action carries the code in its "otp" extra.
        assertEquals("482913", paste.intent().getStringExtra("otp"))
    }

    @Test
    fun phoneAndLinkActionsFollowDetectionSettings() {
        // The text holds a time, an e-mail address, a bare domain and a formatted phone number.
        // Only the phone and the domain may become buttons.
        val text = "Встреча в 18:00, пишите на info@mail.jalrabex.ru, адрес на сайте example.ru, звоните +7 (999) 123-45-67"
        val notification = receive(text)
        assertEquals(listOf("Позвонить", "Открыть ссылку"), notification.titles)
        // The phone is reduced to digits with a leading +, and the domain gains an https scheme.
        assertEquals(listOf("tel:+79991234567", "https://example.ru"), notification.actions.map { it.intent().dataString })

        OtpActionSettings.setPhoneDetectionEnabled(app, false)
        OtpActionSettings.setLinkDetectionEnabled(app, false)
        // With both detections off, the notification has no buttons.
        assertEquals(emptyList<String>(), receive(text).titles)
    }

    @Test
    fun beforeAndroid13TheNotificationNeedsNoPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // SDK_INT is overwritten with S_V2 (API 32), so the app takes its pre-Android 13 path even
        // though POST_NOTIFICATIONS was just denied.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        assertEquals("+79991234567", receive(code).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun quickReplyIsSentAndItsDeliveryReportShows() {
        MessageOptions.setReportsEnabled(app, true)
        val reply = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+79991234567"))
            .putExtra(Intent.EXTRA_TEXT, "Перезвоню позже")
        // The service is created and started synchronously, and the reply goes out on SIM_1 as one
        // text.
        Robolectric.buildService(RespondViaMessageService::class.java, reply).create().startCommand(0, 1)
        assertEquals(listOf(Modem.Text(Phone.SIM_1, "+79991234567", "Перезвоню позже")), Modem.texts)

        val thread = repository.loadConversations().single().threadId
        // Reports are enabled, so the stored reply first waits for delivery. Modem's delivery
        // report, once drained, changes it to delivered.
        assertEquals("Ожидает доставки", repository.loadThread(thread).single().transferState)
        Modem.reportDelivery()
        Phone.drain()
        val sent = repository.loadThread(thread).single()
        assertEquals(listOf(true, "Доставлено"), listOf(sent.isOutgoing, sent.transferState))
    }
}
