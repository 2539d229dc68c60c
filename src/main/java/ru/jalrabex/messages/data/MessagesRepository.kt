package ru.jalrabex.messages.data

import android.content.Context
import android.database.ContentObserver
import ru.jalrabex.messages.model.ContactSuggestion
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.model.SimOption

class MessagesRepository(private val context: Context) {
    fun loadConversations(): List<ConversationSummary> = TODO()
    fun loadThread(threadId: Long): List<ConversationMessage> = TODO()
    fun markThreadRead(threadId: Long): Unit = TODO()
    fun markThreadUnread(threadId: Long): Unit = TODO()
    fun setThreadPinned(threadId: Long, pinned: Boolean): Unit = TODO()
    fun deleteThread(threadId: Long): Unit = TODO()
    fun deleteMessage(id: Long): Unit = TODO()
    fun sendSms(address: String, body: String, subscriptionId: Int?): Unit = TODO()
    fun activeSims(): List<SimOption> = TODO()
    fun searchContacts(query: String): List<ContactSuggestion> = TODO()
    fun observeMessages(onChange: () -> Unit): ContentObserver = TODO()
    fun stopObserving(observer: ContentObserver): Unit = TODO()
}
