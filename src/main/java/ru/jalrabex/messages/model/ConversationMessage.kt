/*
 * Immutable message record; the first nine fields must be passed, including the nullable
 * subscriptionId and otpCode, while the last five default to false, an empty list or an empty
 * string.
 */
package ru.jalrabex.messages.model

import ru.jalrabex.messages.recognition.RecognizedInformation

data class ConversationMessage(
    val id: Long,
    val threadId: Long,
    val address: String,
    val body: String,
    val timestamp: Long,
    val isOutgoing: Boolean,
    val subscriptionId: Int?,
    val otpCode: String?,
    val recognizedInformation: RecognizedInformation,
    val isMms: Boolean = false,
    val attachments: List<MmsAttachment> = emptyList(),
    val mmsPendingDownload: Boolean = false,
    val transferState: String = "",
    val unread: Boolean = false,
)
