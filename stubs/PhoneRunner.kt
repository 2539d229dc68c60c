// Stand-in for the person using the phone: the README's start command. Runs a file of steps on the
// phone stand-in and prints the screen's visible texts after each step.
package ru.jalrabex.messages.stubs

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Rect
import android.os.SystemClock
import android.provider.Telephony
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.jalrabex.messages.mms.MmsStore
import ru.jalrabex.messages.otp.OtpAccessibilityService
import ru.jalrabex.messages.sms.RespondViaMessageService
import ru.jalrabex.messages.updates.AppUpdates
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Steps, one a line (# starts a comment):
 * launch | open URI | tap TEXT | glance MS TEXT | longpress TEXT | type FIELD = TEXT | back | work | screenshot FILE |
 * scheduled NAME... | notifications | notification N [ACTION] | shortcuts | shortcut LABEL | launcher | clipboard |
 * accessibility [off] | window N | contact NAME | PHONE [| PHOTO FILE] | messages |
 * catalog update|wrong-sha256|current | sms FROM SIM TEXT | mms FROM SIM TEXT [| IMAGE FILE] | push |
 * delivered | downloads fail|ok | sending fail|ok | sent | respond NUMBER TEXT | pick FILE | role off
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneRunner {
    private lateinit var app: Application
    private lateinit var screen: Screen

    @Test
    fun run() {
        val steps = System.getProperty("steps").orEmpty()
        require(steps.isNotBlank()) { "Укажите файл шагов: -Dsteps=FILE" }
        app = Phone.start()
        // The framework's clock (DateUtils) starts in 1970 under Robolectric, the app's is the real one: one clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        UpdateServer.start()
        screen = Screen(app)
        File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            runCatching { step(line.substringBefore(' '), line.substringAfter(' ', "").trim()) }
                .onFailure { println("  ! ${it.message ?: it}") }
            screen.settle()
            screen.print()
            printWindow()
        }
        UpdateServer.stop()
    }

    private fun step(name: String, argument: String) {
        when (name) {
            "launch" -> screen.start(launcherIntent())
            "open" -> screen.start(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
            "tap" -> screen.tap(argument)
            "glance" -> screen.glance(argument.substringBefore(' ').toLong(), argument.substringAfter(' '))
            "longpress" -> screen.longPress(argument)
            "type" -> screen.type(argument.substringBefore(" = "), argument.substringAfter(" = "))
            "back" -> screen.back()
            "work" -> Phone.runWork(app)
            "scheduled" -> argument.split(' ').forEach { name ->
                WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).also { Phone.drain() }.get()
                    .forEach { println("  работа $name: ${it.state}") }
            }
            "screenshot" -> screen.screenshot(argument)
            "notifications" -> notifications().forEachIndexed { index, it ->
                val extras = it.extras
                println("  ${index + 1}. ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    it.actions.orEmpty().joinToString("") { action -> " [${action.title}]" })
            }
            "notification" -> {
                val notification = notifications()[argument.substringBefore(' ').toInt() - 1]
                val action = argument.substringAfter(' ', "")
                val intent = if (action.isEmpty()) notification.contentIntent else notification.actions.first { it.title == action }.actionIntent
                intent.send()
            }
            "shortcuts" -> ShortcutManagerCompat.getDynamicShortcuts(app).forEach { println("  ярлык: ${it.shortLabel}") }
            "shortcut" -> screen.start(ShortcutManagerCompat.getDynamicShortcuts(app).first { it.shortLabel == argument }.intent)
            "launcher" -> launcherEntries().forEach { println("  на рабочем столе: ${it.activityInfo.name}") }
            "clipboard" -> println("  буфер обмена: ${app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text}")
            "contact" -> argument.split('|').map { it.trim() }.let { (name, phone) ->
                ContactsProvider.add(app, name, phone, argument.split('|').getOrNull(2)?.trim()?.let { File(it).readBytes() })
                println("  контакт добавлен: $name $phone")
            }
            "messages" -> printMessages()
            "catalog" -> {
                UpdateServer.catalog = argument
                AppUpdates.prefs(app).registerOnSharedPreferenceChangeListener(updateStates)
            }
            "sms" -> argument.split(' ', limit = 3).let { (from, sim, text) -> Modem.receiveSms(from, text, sim.toInt()) }
            "mms" -> argument.split(' ', limit = 3).let { (from, sim, rest) ->
                lastMms = Modem.receiveMms(from, rest.substringBefore(" | "), rest.substringAfter(" | ", "").takeIf { it.isNotEmpty() }?.let(::File), sim.toInt())
            }
            "push" -> Modem.push(lastMms!!)
            "delivered" -> {
                Modem.reportDelivery()
                Modem.reportMmsDelivery()
            }
            "downloads" -> Modem.failDownloads = argument == "fail"
            "sending" -> Modem.failTexts = argument == "fail"
            "role" -> shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_SMS)
            "sent" -> {
                Modem.texts.forEach { println("  модем отправил (SIM ${it.sim}) на ${it.address}: ${it.body}") }
                Modem.mmscLog().forEach { println("  MMSC получил: $it") }
            }
            "respond" -> Robolectric.buildService(
                RespondViaMessageService::class.java,
                Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:" + argument.substringBefore(' ')))
                    .putExtra(Intent.EXTRA_TEXT, argument.substringAfter(' ')),
            ).create().startCommand(0, 1)
            "pick" -> PickedFiles.offer(File(argument), URLConnection.guessContentTypeFromName(argument) ?: "application/octet-stream")
            "accessibility" -> if (argument == "off") disableAccessibility() else enableAccessibility()
            "window" -> showWindow(argument.toInt())
            else -> error("Неизвестный шаг: $name")
        }
    }

    /** What the telephony provider holds: every SMS, then every MMS with its transfer state. */
    private fun printMessages() {
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("_id", "thread_id", "type", "address", "body", "sub_id", "read", "status"), null, null, "_id")!!.use {
            while (it.moveToNext()) {
                val box = if (it.getInt(2) == Telephony.Sms.MESSAGE_TYPE_INBOX) "входящее от" else "отправленное на"
                println("  SMS ${it.getLong(0)} (беседа ${it.getLong(1)}, SIM ${it.getInt(5)}${if (it.getInt(6) == 0) ", не прочитано" else ""}) $box ${it.getString(3)}: ${it.getString(4)}" +
                    if (it.getInt(7) >= 0) " [статус ${it.getInt(7)}]" else "")
            }
        }
        MmsStore(app).messages().forEach {
            println("  MMS ${-it.id} (беседа ${it.threadId}, SIM ${it.subscriptionId}) ${if (it.isOutgoing) "на" else "от"} ${it.address}: ${it.body}" +
                it.attachments.joinToString("") { a -> " [${a.mimeType}]" } + " «${it.transferState}»")
        }
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The app's launcher entries that are enabled (the manifest's state unless the app changed it). */
    private fun launcherEntries() = app.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName),
        PackageManager.MATCH_DISABLED_COMPONENTS,
    ).filter {
        when (app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, it.activityInfo.name))) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> it.activityInfo.enabled
            else -> false
        }
    }

    /** What the launcher starts: the app's enabled launcher entry. */
    private fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setComponent(ComponentName(app.packageName, launcherEntries().first().activityInfo.name))

    private var lastMms: String? = null

    /** Prints each new update state; held here, as preferences hold their listeners weakly. */
    private val updateStates = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "state") println("  обновление: ${prefs.getString(key, null)} (APK ${if (AppUpdates.apk(app).isFile) "есть" else "нет"})")
    }
    private var accessibility: OtpAccessibilityService? = null
    private val fields = ArrayList<String>()

    /** As the user does in the system's accessibility settings: the app's service is switched on and connected. */
    private fun enableAccessibility() {
        val service = Robolectric.setupService(OtpAccessibilityService::class.java)
        val info = AccessibilityServiceInfo().apply {
            ReflectionHelpers.setField(this, "mResolveInfo", ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = OtpAccessibilityService::class.java.name }
            })
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        // The service's onServiceConnected is called here directly, whereas on a device the system
        // calls it after it binds a service the user has enabled in settings.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        accessibility = service
        println("  служба специальных возможностей включена")
    }

    /** As the user switches the service off again: it leaves the enabled list and is destroyed. */
    private fun disableAccessibility() {
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(emptyList())
        // The service is destroyed directly here, while on a device the system unbinds it once the
        // user switches it off.
        accessibility?.onDestroy()
        accessibility = null
        println("  служба специальных возможностей выключена")
    }

    /** Another app's window in front, with [count] empty editable fields side by side (a code form). */
    private fun showWindow(count: Int) {
        fields.clear()
        val root = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.example.bank"
            isVisibleToUser = true
            setBoundsInScreen(Rect(0, 0, 1080, 400))
        }
        repeat(count) { index ->
            fields += ""
            val field = AccessibilityNodeInfo.obtain().apply {
                packageName = "com.example.bank"
                isVisibleToUser = true
                isEnabled = true
                isEditable = true
                setBoundsInScreen(if (count == 1) Rect(40, 100, 1040, 220) else Rect(40 + index * 140, 100, 160 + index * 140, 240))
            }
            shadowOf(field).setOnPerformActionListener { action, arguments ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    fields[index] = arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
                }
                // Every action on a field reports success, including actions other than setting
                // text, whereas on a device performAction returns false when the target app's node
                // does not perform the action.
                true
            }
            shadowOf(root).addChild(field)
        }
        accessibility?.let { shadowOf(it).setRootInActiveWindow(root) }
    }

    private fun printWindow() {
        if (fields.isNotEmpty()) println("  окно другого приложения: " + fields.joinToString(" ") { "[$it]" })
    }
}
