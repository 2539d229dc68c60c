package ru.jalrabex.messages.contacts

import android.content.Context
import android.graphics.Bitmap
import ru.jalrabex.messages.model.ContactSuggestion

object ContactResolver {
    fun decodePhoto(context: Context, photoUri: String): Bitmap? = TODO()
    fun lookup(context: Context, address: String): ContactSuggestion? = TODO()
    fun search(context: Context, query: String): List<ContactSuggestion> = TODO()
}
