package ru.jalrabex.messages.mms

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads at most `limit` bytes. A zero-length read does not end the stream; a single-byte
// read follows it, and only end of stream stops reading before the limit.
fun InputStream.readMmsBytes(limit: Int): ByteArray {
    require(limit >= 0)
    // Initial capacity is capped at 8 KiB, so a large limit does not allocate its full size up
    // front.
    val bytes = ByteArrayOutputStream(minOf(limit, 8 * 1024))
    val chunk = ByteArray(8 * 1024)
    while (bytes.size() < limit) {
        // The request never exceeds the bytes still allowed, so the result never grows past limit.
        val count = read(chunk, 0, minOf(chunk.size, limit - bytes.size()))
        if (count < 0) break
        if (count != 0) {
            bytes.write(chunk, 0, count)
        } else {
            val value = read()
            if (value < 0) break
            bytes.write(value)
        }
    }
    return bytes.toByteArray()
}
