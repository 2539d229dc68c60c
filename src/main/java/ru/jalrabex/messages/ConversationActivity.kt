/*
 * Opens one message thread from a ConversationSummary carried in intent extras. createIntent and
 * createMainRoutingIntent flatten a summary into extras through putConversation, and
 * conversationFromIntent rebuilds it, so both sides must use the same keys. onCreate rebuilds the
 * summary and passes it to the view model. It then draws ConversationScreen from the view model's
 * state flow, sending send and delete actions back to the view model.
 */
package ru.jalrabex.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.ui.ConversationScreen
import ru.jalrabex.messages.ui.theme.JalrabexMessagesTheme

class ConversationActivity : JalrabexTransitionActivity() {

    private val viewModel: MessagesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a usable thread id and address there is nothing to show, so the activity closes
        // before any content is set.
        val conversation = conversationFromIntent(intent)
        if (conversation == null) {
            finish()
            return
        }

        // This runs before setContent, so the view model already knows the thread when the first
        // composition collects uiState.
        viewModel.openConversation(conversation)
        enableEdgeToEdge()

        setContent {
            JalrabexMessagesTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                // Until the view model's state has a selected conversation, the screen shows the
                // summary decoded from the intent.
                ConversationScreen(
                    conversation = state.selectedConversation ?: conversation,
                    messages = state.threadMessages,
                    sims = state.sims,
                    isBusy = state.isThreadLoading,
                    error = state.error,
                    onBack = { finish() },
                    onSend = viewModel::sendMessage,
                    onDelete = viewModel::deleteMessage
                )
            }
        }
    }

    companion object {
        private const val EXTRA_THREAD_ID = "thread_id"
        private const val EXTRA_ADDRESS = "address"
        private const val EXTRA_DISPLAY_NAME = "display_name"
        private const val EXTRA_PHOTO_URI = "photo_uri"
        private const val EXTRA_IS_KNOWN_CONTACT = "is_known_contact"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_TIMESTAMP = "timestamp"
        private const val EXTRA_UNREAD_COUNT = "unread_count"
        private const val EXTRA_OTP_CODE = "otp_code"
        private const val EXTRA_IS_PINNED = "is_pinned"
        const val ACTION_OPEN_CONVERSATION = "ru.jalrabex.messages.action.OPEN_CONVERSATION"

        fun createIntent(context: Context, conversation: ConversationSummary): Intent =
            Intent(context, ConversationActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                putConversation(this, conversation)
            }

        /**
         * This intent routes through MainActivity instead. CLEAR_TOP with SINGLE_TOP reuses a
         * MainActivity that is already in the task, clearing what sits above it and passing this
         * intent to its onNewIntent. The custom action lets MainActivity tell this request apart.
         */
        fun createMainRoutingIntent(context: Context, conversation: ConversationSummary): Intent =
            Intent(context, MainActivity::class.java).apply {
                action = ACTION_OPEN_CONVERSATION
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                putConversation(this, conversation)
            }

        /**
         * Returns null when the thread id is absent (read as -1) or negative, or when the address
         * is absent or blank. A thread id of 0 with a non-blank address passes. Every other field
         * falls back to an empty string, 0, false or null.
         */
        fun conversationFromIntent(intent: Intent): ConversationSummary? {
            val threadId = intent.getLongExtra(EXTRA_THREAD_ID, -1L)
            val address = intent.getStringExtra(EXTRA_ADDRESS).orEmpty()
            if (threadId < 0L || address.isBlank()) return null

            // A missing or blank display name is replaced by the address, which the check above
            // guarantees is non-blank.
            val displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME).orEmpty().ifBlank { address }
            return ConversationSummary(
                threadId = threadId,
                address = address,
                displayName = displayName,
                photoUri = intent.getStringExtra(EXTRA_PHOTO_URI),
                isKnownContact = intent.getBooleanExtra(EXTRA_IS_KNOWN_CONTACT, false),
                body = intent.getStringExtra(EXTRA_BODY).orEmpty(),
                timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L),
                unreadCount = intent.getIntExtra(EXTRA_UNREAD_COUNT, 0),
                otpCode = intent.getStringExtra(EXTRA_OTP_CODE),
                isPinned = intent.getBooleanExtra(EXTRA_IS_PINNED, false)
            )
        }

        /**
         * Writes each field under the keys conversationFromIntent reads. Null photoUri and otpCode
         * are stored as null extras and read back as null.
         */
        private fun putConversation(intent: Intent, conversation: ConversationSummary) {
            intent.putExtra(EXTRA_THREAD_ID, conversation.threadId)
            intent.putExtra(EXTRA_ADDRESS, conversation.address)
            intent.putExtra(EXTRA_DISPLAY_NAME, conversation.displayName)
            intent.putExtra(EXTRA_PHOTO_URI, conversation.photoUri)
            intent.putExtra(EXTRA_IS_KNOWN_CONTACT, conversation.isKnownContact)
            intent.putExtra(EXTRA_BODY, conversation.body)
            intent.putExtra(EXTRA_TIMESTAMP, conversation.timestamp)
            intent.putExtra(EXTRA_UNREAD_COUNT, conversation.unreadCount)
            intent.putExtra(EXTRA_OTP_CODE, conversation.otpCode)
            intent.putExtra(EXTRA_IS_PINNED, conversation.isPinned)
        }
    }
}
