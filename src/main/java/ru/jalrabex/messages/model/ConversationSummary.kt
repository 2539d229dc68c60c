/*
 * Immutable per-thread summary with nine required fields; isPinned defaults to false when omitted.
 */
package ru.jalrabex.messages.model

data class ConversationSummary(
    val threadId: Long,
    val address: String,
    val displayName: String,
    val photoUri: String?,
    val isKnownContact: Boolean,
    val body: String,
    val timestamp: Long,
    val unreadCount: Int,
    val otpCode: String?,
    val isPinned: Boolean = false,
)
