// Stand-in for the phone: what a real device gives this app once it is installed and set up.
package ru.jalrabex.messages.stubs

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The SMS role held (as after the user accepted the role dialog), two active SIMs, notifications
 * allowed, WorkManager running the app's work, and the outside programs: the telephony and contacts
 * providers and the modem with its MMSC.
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
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(SIM_1).setSimSlotIndex(0)
                .setDisplayName("SIM 1").setCarrierName("Оператор 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(SIM_2).setSimSlotIndex(1)
                .setDisplayName("SIM 2").setCarrierName("Оператор 2").buildSubscriptionInfo(),
        )
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM_1)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        return app
    }
}
