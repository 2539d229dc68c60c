/*
 * Holds link text as written and the URI built for opening it.
 */
package ru.jalrabex.messages.recognition

data class RecognizedLink(
    val displayValue: String,
    val uriValue: String,
)
