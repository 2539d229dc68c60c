package ru.jalrabex.messages

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentValues
import android.provider.Telephony.Sms
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.stubs.ContactsProvider
import ru.jalrabex.messages.stubs.Phone

// The menu's actions write and reload on an IO thread, which the rule's idling does not wait for.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var app: Application

    private fun receive(from: String, body: String, read: Int) {
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, from); put(Sms.BODY, body); put(Sms.DATE, System.currentTimeMillis()); put(Sms.READ, read)
        })
    }

    private fun seed() {
        app = Phone.start()
        ContactsProvider.add(app, "Анна Иванова", "+79001234567")
        receive("+79001234567", "Привет", read = 0)
        receive("900", "Ваш код 482913", read = 1)
    }

    private fun startedActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun setupCardAsksForTheRoleAndTheListFollowsIt() {
        app = Phone.start(holdSmsRole = false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Сделать по умолчанию").performClick()
        val request = startedActivity()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
        rule.onNodeWithText("Сообщений пока нет").assertExists()
    }

    @Test
    fun listFiltersAndSearches() {
        seed()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasText("Анна Иванова") and hasText("Привет") and hasText("1")).assertExists()
        rule.onNodeWithText("Коды").performClick()
        rule.onNodeWithText("Анна Иванова").assertDoesNotExist()
        rule.onNodeWithText("Непрочитанные").performClick()
        rule.onNodeWithText("900").assertDoesNotExist()
        rule.onNodeWithText("Все").performClick()
        rule.onNodeWithContentDescription("Поиск").performClick()
        rule.onNodeWithText("Поиск").performTextReplacement("ваш")
        rule.onNodeWithText("Анна Иванова").assertDoesNotExist()
        rule.onNodeWithText("ваш").performTextReplacement("анна")
        rule.onNodeWithText("900").assertDoesNotExist()
        rule.onNodeWithText("анна").performTextReplacement("такого нет")
        rule.onNodeWithText("Ничего не найдено").assertExists()
    }

    @Test
    fun menuActionsOpeningAndShortcuts() {
        seed()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("900").performTouchInput { longClick() }
        rule.onNodeWithText("Закрепить").performClick()
        rule.waitUntilExactlyOneExists(hasContentDescription("Закреплено"), 5_000)
        rule.onNodeWithText("900").performTouchInput { longClick() }
        rule.onNodeWithText("Отметить как непрочитанное").performClick()
        rule.waitUntilExactlyOneExists(hasText("900") and hasText("1"), 5_000)
        rule.onNodeWithText("Анна Иванова").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.waitUntilDoesNotExist(hasText("Анна Иванова"), 5_000)
        assertEquals(listOf("900"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.shortLabel })

        rule.onNodeWithText("900").performClick()
        assertEquals("900", ConversationActivity.conversationFromIntent(startedActivity())?.displayName)
        rule.onNodeWithContentDescription("Новое сообщение").performClick()
        assertEquals(NewMessageActivity::class.java.name, startedActivity().component?.className)
    }

    @Test
    fun shortcutIntentOpensItsConversation() {
        seed()
        val anna = MessagesRepository(app).loadConversations().first { it.displayName == "Анна Иванова" }
        val intent = ConversationActivity.createMainRoutingIntent(app, anna)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertEquals(anna.threadId, ConversationActivity.conversationFromIntent(startedActivity())?.threadId)
        controller.newIntent(intent)
        assertEquals(anna.threadId, ConversationActivity.conversationFromIntent(startedActivity())?.threadId)
    }
}
