/*
 * Tests the app-update flow under Robolectric against the UpdateServer, which serves a catalog
 * chosen by name. It covers a manual check from UpdateActivity through download, verification, the
 * ready notification and installation. It also covers rejected catalogs, notifying without the
 * notification permission on older Android, and the periodic check switch. The server is started
 * before each test and stopped afterwards, and the catalog is reset so one test's choice does not
 * leak into the next.
 */
package ru.jalrabex.messages.updates

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.jalrabex.messages.stubs.Phone
import ru.jalrabex.messages.stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: Application

    @Before fun start() {
        app = Phone.start()
        UpdateServer.start()
    }

    @After fun stop() {
        UpdateServer.stop()
        // Resets the catalog name to the default that the manual-check test relies on.
        UpdateServer.catalog = "update"
    }

    private fun screen() = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()

    /** Verification runs off the main thread, so the next activity start is awaited. */
    private fun started(activity: Activity): Intent {
        // Polls up to 100 times, 50 ms apart, for about 5 s, draining between tries. It fails with
        // an error if no activity was started.
        repeat(100) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            Phone.drain()
            Thread.sleep(50)
        }
        error("Ничего не запущено")
    }

    @Test fun manualCheckDownloadsVerifiesAndInstalls() {
        val activity = screen()
        compose.onNodeWithText("Проверить обновления").performClick()
        compose.onNodeWithText("Проверка обновлений…").assertExists()
        // Running the work moves the screen from "checking" to a downloaded state that shows the
        // new version and posts one notification.
        Phone.runWork()
        compose.onNodeWithText("Обновление загружено и готово к установке").assertExists()
        compose.onNodeWithText("Версия 0.13.0").assertExists()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Доступно обновление Сообщений", notification.extras.getString(Notification.EXTRA_TITLE))

        // Installing first asks for the permission to install packages, then opens the installer.
        compose.onNodeWithText("Установить").performClick()
        val request = started(activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
        // Permission is granted before the result comes back. Even though the result is
        // RESULT_CANCELED, the installer must open next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        val installer = started(activity)
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives the APK as a content URI under this app's authority, not as a
        // file path.
        assertEquals("content://ru.jalrabex.messages.updates/updates/update.apk", installer.dataString)

        // UpdateNotice is composed on its own in a second activity to check its text.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { UpdateNotice() }
        compose.onNodeWithText("Новая версия Сообщений загружена и готова к установке.").assertExists()
    }

    @Test fun catalogWithWrongDigestOrNoNewerVersion() {
        UpdateServer.catalog = "wrong-sha256"
        AppUpdates.check(app)
        Phone.runWork()
        assertEquals("error", AppUpdates.state(app))
        // With a wrong digest, the state becomes "error" and no APK is left on disk.
        assertFalse(AppUpdates.apk(app).exists())

        UpdateServer.catalog = "current"
        AppUpdates.check(app)
        Phone.runWork()
        // When the catalog offers no newer version, the state becomes "current".
        assertEquals("current", AppUpdates.state(app))
    }

    @Test fun beforeAndroid13TheReadyNotificationNeedsNoPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // SDK_INT is set to S_V2 (API 32), so notifyReady posts even with POST_NOTIFICATIONS
        // denied.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        AppUpdates.notifyReady(app)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun automaticSwitchCancelsAndSchedulesPeriodicWork() {
        // Scheduling happens before the screen opens, so the switch starts enabled.
        AppUpdates.schedule(app)
        screen()
        // Draining between getting the future and calling get() lets WorkManager's query finish.
        fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("updates-periodic")
            .also { Phone.drain() }.get().map { it.state }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic())
        compose.onNodeWithText("Проверять автоматически").performClick()
        // Each click on the switch toggles the unique periodic work between cancelled and
        // enqueued.
        assertEquals(listOf(WorkInfo.State.CANCELLED), periodic())
        compose.onNodeWithText("Проверять автоматически").performClick()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), periodic())
    }
}
