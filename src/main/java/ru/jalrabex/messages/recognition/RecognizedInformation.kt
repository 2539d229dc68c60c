package ru.jalrabex.messages.recognition

/** Phone numbers and links found in a message. */
data class RecognizedInformation(
    val phoneNumbers: List<RecognizedPhoneNumber>,
    val links: List<RecognizedLink>,
)
