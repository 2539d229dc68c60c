/*
 * Checks MessagesRepository against the SMS content provider under Robolectric. Incoming messages
 * are written straight into the inbox URI, then read back through the repository as conversation
 * summaries and thread contents. The tests cover read, unread and pin state, change notifications
 * on delete, multipart sending on a chosen SIM, and contact search. Each test gets its own app and
 * repository, and the two constants serve as a contact's number and an unknown sender's number.
 */
package ru.jalrabex.messages.data

import android.content.ContentValues
import android.os.Looper
import android.provider.Telephony.Sms
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalrabex.messages.settings.MessageOptions
import ru.jalrabex.messages.stubs.ContactsProvider
import ru.jalrabex.messages.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class MessagesRepositoryTest {
    private val app = Phone.start()
    /**
     * The repository reads the same content resolver that receive() writes into, so inserted rows
     * show up immediately.
     */
    private val repository = MessagesRepository(app)

    private fun receive(from: String, body: String, date: Long) {
        // No read column is written, and the assertions below count every such row as unread.
        app.contentResolver.insert(Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Sms.ADDRESS, from); put(Sms.BODY, body); put(Sms.DATE, date)
        })
    }

    /**
     * Flattens each conversation to name, last body, unread count and extracted code, so the whole
     * list is compared in one assertion.
     */
    private fun summaries() = repository.loadConversations().map { listOf(it.displayName, it.body, it.unreadCount, it.otpCode) }

    @Test
    fun conversationsAreNamedCountedAndOrdered() {
        ContactsProvider.add(app, "Анна Иванова", ANNA)
        receive(ANNA, "Привет", 1_000)
        receive(ANNA, "Ваш код подтверждения: 482913", 2_000)
        receive(OTHER, "Перезвоните", 3_000)
        // The newest message, from OTHER at 3 000, leads; the unknown number is its own name. Anna
        // follows with her latest body, 2 unread, and the code 482913 taken from that body.
        assertEquals(
            listOf(listOf(OTHER, "Перезвоните", 1, null), listOf("Анна Иванова", "Ваш код подтверждения: 482913", 2, "482913")),
            summaries(),
        )
        // Index 1 is Anna, because the list is ordered newest first.
        val anna = repository.loadConversations()[1]
        repository.markThreadRead(anna.threadId)
        assertEquals(listOf(1, 0), repository.loadConversations().map { it.unreadCount })
        repository.markThreadUnread(anna.threadId)
        assertEquals(listOf(1, 1), repository.loadConversations().map { it.unreadCount })
        // Pinning moves Anna ahead of the newer OTHER thread, and unpinning puts date order back.
        repository.setThreadPinned(anna.threadId, true)
        assertEquals(listOf(ANNA, OTHER), repository.loadConversations().map { it.address })
        repository.setThreadPinned(anna.threadId, false)
        assertEquals(listOf(OTHER, ANNA), repository.loadConversations().map { it.address })
    }

    @Test
    fun deletingAThreadOrAMessageIsSeenByTheObserver() {
        receive(ANNA, "Первое", 1_000)
        receive(ANNA, "Второе", 2_000)
        receive(OTHER, "Другое", 3_000)
        var changes = 0
        // The callback only counts notifications. The returned handle is what stopObserving needs
        // later.
        val observer = repository.observeMessages { changes++ }
        // The destructuring relies on newest-first order: OTHER, at 3 000, comes first.
        val (other, anna) = repository.loadConversations()
        // last() of Anna's thread is "Второе", which the later check confirms by leaving only
        // "Первое".
        repository.deleteMessage(repository.loadThread(anna.threadId).last().id)
        repository.deleteThread(other.threadId)
        // Change callbacks arrive through the main looper, so it is idled before counting. One
        // message delete plus one thread delete gives 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ANNA to "Первое"), repository.loadConversations().map { it.address to it.body })
        assertEquals(2, changes)
        repository.stopObserving(observer)
        // Once the observer is removed, a new insert must leave the count at 2.
        receive(OTHER, "Снова", 4_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, changes)
    }

    @Test
    fun sendingStoresTheMessageOnItsSimOrNothingWhenItFails() {
        MessageOptions.setReportsEnabled(app, true)
        // 15 Cyrillic characters repeated 10 times gives 150, which the test expects to split into
        // 3 parts. Reports are on, so it also expects 3 delivery intents.
        val text = "Длинный текст. ".repeat(10)
        repository.sendSms(ANNA, text, Phone.SIM_2)
        // The shadow of SIM_2's SmsManager records the last multipart send, which shows the
        // requested subscription was used.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(Phone.SIM_2)).lastSentMultipartTextMessageParams
        assertEquals(listOf(ANNA, text, 3, 3), listOf(sent.destinationAddress, sent.parts.joinToString(""), sent.parts.size, sent.deliveryIntents.size))
        val thread = repository.loadConversations().single().threadId
        val message = repository.loadThread(thread).single()
        // The stored row is outgoing, tagged with SIM_2, and waits for delivery because reports
        // are enabled.
        assertEquals(listOf(true, Phone.SIM_2, "Ожидает доставки"), listOf(message.isOutgoing, message.subscriptionId, message.transferState))

        assertThrows(IllegalArgumentException::class.java) { repository.sendSms("", "Привет", Phone.SIM_1) }
        // Only the earlier message exists across all threads, so the rejected empty-address send
        // stored nothing.
        assertEquals(1, repository.loadConversations().sumOf { repository.loadThread(it.threadId).size })
    }

    @Test
    fun contactSearchFindsAWordInsideTheName() {
        ContactsProvider.add(app, "Анна Иванова", ANNA)
        ContactsProvider.add(app, "Борис", OTHER)
        // "ив" matches the start of the second word "Иванова" despite its capital letter, while
        // "Борис" has no match.
        assertEquals(listOf("Анна Иванова"), repository.searchContacts("ив").map { it.displayName })
    }

    private companion object {
        const val ANNA = "+79991234567"
        const val OTHER = "+79005550000"
    }
}
