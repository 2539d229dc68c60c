package ru.jalrabex.messages.recognition

internal data class RecognizedLink(
    val displayValue: String,
    val uriValue: String,
)
