/*
 * Holds a phone number as written and its digits for dialing.
 */
package ru.jalrabex.messages.recognition

data class RecognizedPhoneNumber(
    val displayValue: String,
    val dialValue: String,
)
