package ru.jalrabex.messages.recognition

/** Extracts up to three phone numbers and up to three links from message text. */
internal object ImportantInfoParser {
    /**
     * The lookbehinds skip domains inside e-mail addresses, because of the '@' before them or
     * before their earlier labels.
     */
    private val linkRegex = Regex(
        "(?i)(?<![\\p{L}\\p{N}_@])(?<!@[\\p{L}\\p{N}.-]{1,253})(" +
            "(?:https?://|www\\.)[^\\s<>()]+|" +
            "(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,62}[\\p{L}\\p{N}])?\\.)+" +
            "(?:ru|рф|com|net|org|io|app|dev|me|pro|онлайн|сайт)" +
            "(?:/[^\\s<>()]*)?" +
            ")",
    )
    /**
     * Matches a digit-bounded run of at least seven characters that is not glued to letters or
     * digits; normalizePhone does the real filtering.
     */
    private val phoneCandidateRegex = Regex(
        "(?<![\\p{L}\\d])(?:\\+?\\d[\\d\\s().-]{5,}\\d)(?![\\p{L}\\d])",
    )
    private val dateRegex = Regex("\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}")
    private val trailingLinkPunctuation = charArrayOf('.', ',', '!', '?', ';', ':', ')', ']', '}', '»', '"', '\'')

    fun extract(message: String): RecognizedInformation {
        val linkMatches = linkRegex.findAll(message).mapNotNull { match ->
            val display = match.value.trimEnd(*trailingLinkPunctuation)
            if (display.isBlank()) {
                null
            } else {
                val uri = if (
                    display.startsWith("http://", ignoreCase = true) ||
                    display.startsWith("https://", ignoreCase = true)
                ) display else "https://$display"
                IndexedValue(
                    match.range.first,
                    RecognizedLink(displayValue = display, uriValue = uri),
                )
            }
        }.toList()
        // Spans use the trimmed length, e.g. a match at 4 showing 'ya.ru' covers 4..8.
        val linkRanges = linkMatches.map { it.index until it.index + it.value.displayValue.length }
        val phones = phoneCandidateRegex.findAll(message)
            .mapNotNull { match ->
                val overlapsLink = linkRanges.any { range ->
                    match.range.first <= range.last && range.first <= match.range.last
                }
                if (overlapsLink) null else normalizePhone(match.value)
            }
            .distinctBy { it.dialValue }
            .take(3)
            .toList()
        val links = linkMatches.map { it.value }.distinctBy { it.uriValue }.take(3).toList()
        return RecognizedInformation(phoneNumbers = phones, links = links)
    }

    private fun normalizePhone(candidate: String): RecognizedPhoneNumber? {
        val display = candidate.trim()
        // Rejects date-like text such as 12.05.2024 before the digit count, which would accept its
        // 8 digits.
        if (dateRegex.matches(display)) return null
        val digits = display.filter { it.isDigit() }
        if (digits.length !in 7..15) return null
        // Plain digit runs without separators must be long enough or spaced out to count as phones
        val hasPhoneShape = display.startsWith('+') ||
            display.contains('(') ||
            display.contains(')') ||
            display.contains('-') ||
            display.count { it.isWhitespace() } >= 2 ||
            digits.length >= 10
        if (!hasPhoneShape) return null
        // Only a leading plus is kept, e.g. '+7 (912) 345-67-89' dials as +79123456789.
        val dial = if (display.startsWith('+')) "+$digits" else digits
        return RecognizedPhoneNumber(displayValue = display, dialValue = dial)
    }
}
