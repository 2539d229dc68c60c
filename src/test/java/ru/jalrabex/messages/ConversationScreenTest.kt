package ru.jalrabex.messages

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony.Sms
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.otp.OtpActionSettings
import ru.jalrabex.messages.stubs.Modem
import ru.jalrabex.messages.stubs.Phone

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = Phone.start()
    private val now = System.currentTimeMillis()

    private fun sms(box: Uri, body: String, minutesAgo: Int, sim: Int, status: Int = Sms.STATUS_NONE) {
        app.contentResolver.insert(box, ContentValues().apply {
            put(Sms.ADDRESS, ANNA); put(Sms.BODY, body); put(Sms.DATE, now - minutesAgo * 60_000L)
            put(Sms.SUBSCRIPTION_ID, sim); put(Sms.STATUS, status)
        })
    }

    private fun open() {
        sms(Sms.Inbox.CONTENT_URI, "Звоните +7 999 123-45-67 или jalrabex.ru", 10, Phone.SIM_1)
        sms(Sms.Sent.CONTENT_URI, "Хорошо", 5, Phone.SIM_2, Sms.STATUS_COMPLETE)
        val summary = MessagesRepository(app).loadConversations().single()
        ActivityScenario.launch<ConversationActivity>(ConversationActivity.createIntent(app, summary))
        compose.waitUntilAtLeastOneExists(hasText("Хорошо"), 5_000)
    }

    private fun time(minutesAgo: Int) = SimpleDateFormat("HH:mm").format(Date(now - minutesAgo * 60_000L))

    @Test
    fun bubblesShowTimesSimsStatesAndTheRecognizedActions() {
        open()
        compose.onNodeWithText("${time(10)} · SIM 1", substring = true).assertExists()
        compose.onNodeWithText("${time(5)} · SIM 2 · Доставлено", substring = true).assertExists()
        compose.onNodeWithText("Открыть ссылку").assertExists()
        compose.onNodeWithText("Позвонить").performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+79991234567", dial.action to dial.dataString)
    }

    @Test
    fun noActionButtonsWhenDetectionIsOff() {
        OtpActionSettings.setPhoneDetectionEnabled(app, false)
        OtpActionSettings.setLinkDetectionEnabled(app, false)
        open()
        compose.onNodeWithText("Позвонить").assertDoesNotExist()
        compose.onNodeWithText("Открыть ссылку").assertDoesNotExist()
    }

    @Test
    fun sendingOnSim2AddsTheMessageAndClearsTheField() {
        open()
        compose.onNodeWithText("SIM 2").performClick()
        compose.onNodeWithText("Сообщение").performTextInput("Еду")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitUntilDoesNotExist(hasText("Еду") and hasSetTextAction(), 5_000)
        compose.waitUntilAtLeastOneExists(hasText("Еду"), 5_000)
        assertEquals(listOf(Modem.Text(Phone.SIM_2, ANNA, "Еду")), Modem.texts)
    }

    @Test
    fun longPressSelectsTextOrDeletesOneMessage() {
        open()
        compose.onNodeWithText("Хорошо").performTouchInput { longClick() }
        compose.onNodeWithText("Выделить текст").performClick()
        compose.onNodeWithText("Выбор текста").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Хорошо").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntilDoesNotExist(hasText("Хорошо"), 5_000)
        compose.onNodeWithText("Звоните", substring = true).assertExists()
    }

    private companion object {
        const val ANNA = "+79991234567"
    }
}
