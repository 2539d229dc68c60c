/*
 * Closed set of three filter modes; values() and ordinals follow declaration order.
 */
package ru.jalrabex.messages.model

enum class ConversationFilter {
    All,
    Codes,
    Unread,
}
