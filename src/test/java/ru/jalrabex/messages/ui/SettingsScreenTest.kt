/*
 * Drives the settings screen, opened from MainActivity, through Compose UI tests. tap() scrolls to
 * a row by part of its label and clicks it. Results are checked in MessageOptions, the navigation
 * animation preset, launcher alias component states and the activities started. Each test starts
 * on the settings screen, because @Before opens it before every test.
 */
package ru.jalrabex.messages.ui

import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalrabex.messages.MainActivity
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.stubs.Phone
import ru.jalrabex.messages.updates.UpdateActivity

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = Phone.start()

    @Before
    fun openSettings() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription("Настройки").performClick()
    }

    /**
     * Rows below the fold must be scrolled into view before clicking. Matching by substring lets a
     * short label find a longer row text.
     */
    private fun tap(text: String) {
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
        rule.onNodeWithText(text, substring = true).performClick()
    }

    /**
     * Lists AppIcon entries whose launcher alias is explicitly enabled. An alias left in its
     * default state does not count.
     */
    private fun enabledAliases() = AppIcon.entries.filter {
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "ru.jalrabex.messages.launcher.${it.alias}")) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    @Test
    fun switchesAndPresetPersistAcrossReopening() {
        tap("Без анимации")
        // Both taps happen before leaving, so the checks after reopening show the values
        // persisted.
        tap("MMS-сообщения")
        // Going back and reopening the settings rebuilds the screen from stored values.
        rule.onNodeWithText("Назад").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("MMS-сообщения"))
        rule.onNodeWithText("MMS-сообщения").assertIsOn()
        assertTrue(MessageOptions.enabled(app))
        assertEquals(NavigationAnimationPreset.Disabled, NavigationAnimationSettings.getPreset(app))
    }

    @Test
    fun iconChoiceGuardsTheLauncherAliases() {
        // Before "Выбор иконки" is switched on, picking an icon fails with a toast and enables no
        // alias.
        tap("Полночь")
        assertEquals("Не удалось сменить иконку. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<AppIcon>(), enabledAliases())
        tap("Выбор иконки")
        // With the choice on, picking Midnight leaves only its alias enabled.
        tap("Полночь")
        assertEquals(listOf(AppIcon.Midnight), enabledAliases())
        tap("Выбор иконки")
        // Turning the choice off again switches the launcher back to the Default alias alone.
        assertEquals(listOf(AppIcon.Default), enabledAliases())
    }

    @Test
    fun apnButtonAndUpdatesRowOpenTheirScreens() {
        tap("Настройки MMS (APN)")
        // nextStartedActivity consumes the recorded start, so the next read sees only the update
        // screen's start.
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        tap("Обновление приложения")
        assertEquals(UpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
