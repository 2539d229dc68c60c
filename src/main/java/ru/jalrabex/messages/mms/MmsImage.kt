/*
 * Decodes an image from a content Uri, shrunk to fit maxWidth by maxHeight without upscaling, and
 * compresses it to JPEG within byteLimit. Each round tries qualities 88, 75, 60 and 45 and returns
 * the first result that fits. If none fits, the bitmap shrinks to 70% per side, for at most five
 * rounds, and then an IllegalStateException is thrown.
 */
package ru.jalrabex.messages.mms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.ranges.coerceAtLeast

@Throws(IOException::class)
fun prepareMmsImage(
    context: Context,
    uri: Uri,
    byteLimit: Int,
    maxWidth: Int,
    maxHeight: Int,
): ByteArray {
    val source = ImageDecoder.createSource(context.contentResolver, uri)
    var bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        val width = info.size.width
        val height = info.size.height
        require(width > 0 && height > 0)
        // For 4000x3000 within 1280x1280, scale is min(1, 0.32, 0.43) = 0.32, giving 1280x960.
        val scale = minOf(1.0, maxWidth.toDouble() / width, maxHeight.toDouble() / height)
        decoder.setTargetSize(
            (width * scale).toInt().coerceAtLeast(1),
            (height * scale).toInt().coerceAtLeast(1),
        )
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
    try {
        repeat(5) {
            for (quality in listOf(88, 75, 60, 45)) {
                val output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
                if (output.size() <= byteLimit) return output.toByteArray()
            }
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 0.7).toInt().coerceAtLeast(1),
                (bitmap.height * 0.7).toInt().coerceAtLeast(1),
                true,
            )
            // createScaledBitmap can return the same bitmap when the size is unchanged, as with
            // 1x1; recycling it then would free the bitmap still in use.
            if (scaled !== bitmap) {
                bitmap.recycle()
                bitmap = scaled
            }
        }
        error("Изображение не помещается в лимит MMS оператора")
    } finally {
        bitmap.recycle()
    }
}
