/*
 * Finds a one-time code in message text: the first standalone run of 4 to 8 digits that passes the
 * keyword rules, or null.
 */
package ru.jalrabex.messages.otp

import kotlin.text.Regex

object OtpParser {
    fun extract(message: String): String? {
        val normalized = message.lowercase()
        // The lookarounds reject digit runs longer than 8 instead of splitting them, so 123456789
        // gives no candidate.
        val candidates = candidatePattern.findAll(message).map { it.groupValues[1] }.toList()
        if (candidates.isEmpty()) return null
        // This is a plain substring test on lowercased text, so "подтверж" matches
        // "подтверждение", and "barcode" also counts as context.
        val hasOtpContext = positiveWords.any { it in normalized }

        // Без ключового слова приймаються лише коди від п'яти цифр.
        val code = candidates.firstOrNull { it.length >= 5 || hasOtpContext } ?: return null
        if (!hasOtpContext && negativePatterns.any { it.containsMatchIn(code) }) return null
        return code
    }

    private val candidatePattern = Regex("(?<![\\d])([\\d]{4,8})(?![\\d])")

    private val positiveWords = listOf(
        "код",
        "code",
        "otp",
        "пароль",
        "password",
        "verification",
        "verify",
        "подтверж",
    )

    private val negativePatterns = listOf(
        Regex("\\b(?:19|20)\\d{2}\\b"),
        Regex("\\b\\d{4}[- /.]\\d{2}[- /.]\\d{2}\\b"),
    )
}
