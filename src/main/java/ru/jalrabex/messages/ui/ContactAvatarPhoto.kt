/*
 * Turns a contact photo URI into a Compose ImageBitmap, returning null whenever
 * ContactResolver.decodePhoto returns null.
 */
package ru.jalrabex.messages.ui

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import ru.jalrabex.messages.contacts.ContactResolver

internal fun decodeContactPhoto(context: Context, photoUri: String): ImageBitmap? =
    ContactResolver.decodePhoto(context, photoUri)?.asImageBitmap()
