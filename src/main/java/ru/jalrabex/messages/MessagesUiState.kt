/*
 * Holds one snapshot of the messaging screen's state: conversations, the selected thread and its
 * messages, SIM options, contact suggestions, loading flags, SMS role status and an optional error
 * text.
 */
package ru.jalrabex.messages

import ru.jalrabex.messages.model.ContactSuggestion
import ru.jalrabex.messages.model.ConversationMessage
import ru.jalrabex.messages.model.ConversationSummary
import ru.jalrabex.messages.model.SimOption

/**
 * Every field has a default, so MessagesUiState() is an empty, idle state with no selection or
 * error, and copy() changes single fields.
 */
data class MessagesUiState(
    val isSmsRoleHeld: Boolean = false,
    val isLoading: Boolean = false,
    val conversations: List<ConversationSummary> = emptyList(),
    val selectedConversation: ConversationSummary? = null,
    val threadMessages: List<ConversationMessage> = emptyList(),
    val isThreadLoading: Boolean = false,
    val sims: List<SimOption> = emptyList(),
    val contactSuggestions: List<ContactSuggestion> = emptyList(),
    val isSearchingContacts: Boolean = false,
    val error: String? = null,
)
