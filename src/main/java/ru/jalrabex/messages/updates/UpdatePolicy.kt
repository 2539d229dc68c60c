/*
 * Checks update metadata and its download link before they are accepted.
 */
package ru.jalrabex.messages.updates

import java.net.URI

object UpdatePolicy {
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, the largest size validMetadata accepts.
     */
    const val MAX_APK_BYTES: Long = 100L * 1024 * 1024

    private val trustedPath =
        Regex("/downloads/messages/[A-Za-z0-9._-]+/messages-[A-Za-z0-9._-]+\\.apk")

    // Accepts only plain HTTPS links to an APK on the update host; anything unparsable is rejected.
    fun allowedUrl(value: String): Boolean = runCatching {
        val url = URI(value)
        // Port -1 means no port was written, so even an explicit :443 is refused.
        url.scheme == "https" &&
            url.host == "downloads.example" &&
            url.port == -1 &&
            url.rawUserInfo == null &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            trustedPath.matches(url.rawPath) &&
            !url.rawPath.contains("..")
    }.getOrDefault(false)

    /**
     * Equal version codes, a size of 0 and uppercase hash letters all fail.
     */
    fun validMetadata(
        code: Long,
        installed: Long,
        size: Long,
        hash: String,
        url: String
    ): Boolean = code > installed &&
        size in 1..MAX_APK_BYTES &&
        hash.matches(Regex("[a-f0-9]{64}")) &&
        allowedUrl(url)
}
