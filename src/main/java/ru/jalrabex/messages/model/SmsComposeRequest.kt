/*
 * Immutable value of an id, an address and a body; equality compares all three.
 */
package ru.jalrabex.messages.model

data class SmsComposeRequest(
    val id: Long,
    val address: String,
    val body: String,
)
