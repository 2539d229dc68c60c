/*
 * Immutable contact entry: id, display name, phone, and a nullable photo URI.
 */
package ru.jalrabex.messages.model

data class ContactSuggestion(
    val id: Long,
    val displayName: String,
    val phone: String,
    val photoUri: String?,
)
