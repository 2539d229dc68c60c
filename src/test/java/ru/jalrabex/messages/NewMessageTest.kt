/*
 * Drives NewMessageActivity under Robolectric with Compose UI checks, finding fields by their
 * visible Russian labels. Each test starts the screen from an SMSTO URI or from extras, then
 * checks the prefilled fields, contact suggestions, the attachment row or what the repository
 * stored. launch() hands back the activity, so a test can read isFinishing or pass it to
 * PickedFiles.answer. Recipient text must go through type(), so that the debounced contact search
 * has time to answer before the test asserts.
 */
package ru.jalrabex.messages

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrabex.messages.data.MessagesRepository
import ru.jalrabex.messages.stubs.ContactsProvider
import ru.jalrabex.messages.stubs.Phone
import ru.jalrabex.messages.stubs.PickedFiles

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NewMessageTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Each test method gets a fresh app, because JUnit 4 builds a new instance of the class for
     * every test.
     */
    private val app = Phone.start()

    /**
     * The default "smsto:" opens the screen with no recipient. ActivityScenario.launch returns
     * only once the activity is up, and onActivity runs before it returns, so the lateinit is set
     * when this returns.
     */
    private fun launch(uri: String = "smsto:"): NewMessageActivity {
        lateinit var activity: NewMessageActivity
        ActivityScenario.launch<NewMessageActivity>(Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).setPackage(app.packageName))
            .onActivity { activity = it }
        return activity
    }

    /** Lets the search's 180 ms debounce pass; the result arrives from a background thread. */
    private fun type(text: String) {
        // Each call appends to whatever the "Кому" field already holds.
        compose.onNodeWithText("Кому").performTextInput(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.waitForIdle()
    }

    @Test
    fun smstoUriFillsBothFieldsAndSendingClosesTheScreen() {
        // The number comes from the URI path and the body from its body query parameter, so one
        // URI must fill both fields.
        val activity = launch("smsto:+79990001122?body=Привет")
        compose.onNodeWithText("Кому").assert(hasText("+79990001122"))
        compose.onNodeWithText("Сообщение").assert(hasText("Привет"))
        compose.onNodeWithText("Отправить").performClick()
        // Waits up to 5 s for the body text to disappear before checking that sending closed the
        // screen.
        compose.waitUntilDoesNotExist(hasText("Привет"), 5_000)
        assertTrue(activity.isFinishing)
        // A separate repository on the same app reads the provider back, showing that the send
        // stored exactly one conversation with this address and text.
        assertEquals(listOf("+79990001122" to "Привет"), MessagesRepository(app).loadConversations().map { it.address to it.body })
    }

    @Test
    fun addressExtraKeepsTheTextOfSmsBody() {
        // An explicit component intent is used here instead of a URI, so the "address" and
        // "sms_body" extras are the only source of both fields.
        ActivityScenario.launch<NewMessageActivity>(
            Intent(app, NewMessageActivity::class.java).putExtra("address", "+79990001122").putExtra("sms_body", "Привет")
        )
        compose.onNodeWithText("Кому").assert(hasText("+79990001122"))
        compose.onNodeWithText("Сообщение").assert(hasText("Привет"))
    }

    @Test
    fun twoLettersOfANameSuggestTheContactAndPickingFillsTheNumber() {
        ContactsProvider.add(app, "Борис Петров", "+79005550000")
        launch()
        // After one letter no suggestion may exist. The second call makes the field "Бо", and the
        // contact must then show within 5 s.
        type("Б")
        compose.onNodeWithText("Борис Петров").assertDoesNotExist()
        type("о")
        compose.waitUntilAtLeastOneExists(hasText("Борис Петров"), 5_000)
        compose.onNodeWithText("Борис Петров").performClick()
        compose.onNodeWithText("Кому").assert(hasText("+79005550000"))
        // Picking the suggestion replaces the typed letters with the contact's number and closes
        // the suggestion list.
        compose.onNodeWithText("Борис Петров").assertDoesNotExist()
    }

    @Test
    fun aFailedSendShowsItsErrorAndTheAttachmentCanBeRemoved() {
        // The screen opens with a recipient but no body, so the attachment is the only content.
        val activity = launch("smsto:+79990001122")
        // A 16-byte temp PNG is offered first. The attach click and then
        // PickedFiles.answer(activity) complete the pick, after which the remove button must
        // exist.
        PickedFiles.offer(File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(16)) }, "image/png")
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        PickedFiles.answer(activity)
        compose.onNodeWithContentDescription("Удалить вложение").assertExists()
        compose.onNodeWithText("Отправить").performClick()
        // The MMS option is never switched on in this test, so sending with an attachment must
        // fail with the settings error within 5 s.
        compose.waitUntilAtLeastOneExists(hasText("Включите поддержку MMS в настройках"), 5_000)
        compose.onNodeWithContentDescription("Удалить вложение").performClick()
        // With the attachment removed and the body empty, nothing is left to send, so the button
        // must be disabled.
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
    }
}
