package ru.jalrabex.messages.contacts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import ru.jalrabex.messages.model.ContactSuggestion

object ContactResolver {
    /** A photo that cannot be read or decoded gives null, so the avatar shows without it. */
    fun decodePhoto(context: Context, photoUri: String): Bitmap? = runCatching {
        context.contentResolver.openInputStream(Uri.parse(photoUri))?.use(BitmapFactory::decodeStream)
    }.getOrNull()

    /** The contact whose number is the address, matched as the contacts provider matches numbers. */
    fun lookup(context: Context, address: String): ContactSuggestion? {
        if (address.isBlank()) return null
        val uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        return query(context, uri, PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.PHOTO_URI)
            .firstOrNull()
    }

    /** Phone numbers of the contacts whose name or number matches the query, one suggestion per number. */
    fun search(context: Context, query: String): List<ContactSuggestion> {
        val uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query))
        return query(context, uri, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI)
    }

    private fun query(context: Context, uri: Uri, vararg columns: String): List<ContactSuggestion> =
        context.contentResolver.query(uri, columns, null, null, null)?.use {
            generateSequence {
                if (it.moveToNext()) ContactSuggestion(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), it.getString(3)) else null
            }.toList()
        }.orEmpty()
}
