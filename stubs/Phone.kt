// Stand-in for the phone: what a real device gives this app once it is installed and set up.
package ru.jalrabex.messages.stubs

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import android.provider.ContactsContract
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The SMS role held (as after the user accepted the role dialog), two active SIMs, notifications
 * allowed, WorkManager running the app's work, and the outside programs: the telephony and contacts
 * providers, the modem with its MMSC and the file picker.
 */
object Phone {
    const val SIM_1 = 1
    const val SIM_2 = 2

    fun start(holdSmsRole: Boolean = true): Application {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_SMS)
        if (holdSmsRole) roles.addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signInstalledApp(app)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(SIM_1).setSimSlotIndex(0)
                .setDisplayName("SIM 1").setCarrierName("Оператор 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(SIM_2).setSimSlotIndex(1)
                .setDisplayName("SIM 2").setCarrierName("Оператор 2").buildSubscriptionInfo(),
        )
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM_1)
        Robolectric.setupContentProvider(TelephonyProvider::class.java, "sms;mms;mms-sms")
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Modem.reset()
        PickedFiles.install()
        queue.clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(executor).setTaskExecutor(executor).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
        return app
    }

    /** Work waits in this queue until time passes on the phone: see [runWork]. */
    private val queue = LinkedBlockingQueue<Runnable>()
    private val executor = Executor { queue.add(it) }

    /**
     * Lets time pass: all work runs until nothing is queued or running (a worker's result may
     * enqueue more), then the next delayed, periodic or constrained work becomes due, one at a time.
     */
    fun runWork(context: Application = ApplicationProvider.getApplicationContext()) {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val manager = WorkManager.getInstance(context)
        val madeDue = HashSet<java.util.UUID>()
        while (true) {
            val deadline = System.currentTimeMillis() + 60_000
            while (true) {
                drain()
                val running = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).also { drain() }.get()
                if (running.isEmpty() && queue.isEmpty() || System.currentTimeMillis() > deadline) break
                Thread.sleep(10)
            }
            val next = manager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).also { drain() }.get()
                .firstOrNull { it.id !in madeDue } ?: return
            madeDue += next.id
            driver.setAllConstraintsMet(next.id)
            if (next.periodicityInfo != null) driver.setPeriodDelayMet(next.id) else driver.setInitialDelayMet(next.id)
        }
    }

    /** Runs queued work tasks and main-thread messages until both are empty. */
    fun drain() {
        do {
            while (true) (queue.poll() ?: break).run()
            shadowOf(Looper.getMainLooper()).idle()
        } while (queue.isNotEmpty())
    }
}
