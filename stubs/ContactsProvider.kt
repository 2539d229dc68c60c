// Stand-in for the phone's contacts provider (authority com.android.contacts): phone lookup, filter search and photos, over SQLite.
package ru.jalrabex.messages.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import java.io.File

/**
 * Serves ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number>, Phone.CONTENT_FILTER_URI/<query> (columns _id,
 * contact_id, display_name, number, data1, photo_uri) and the photo content://com.android.contacts/contacts/<id>/photo.
 * Contacts are added with [add].
 */
class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, name, number)")
        return true
    }

    /**
     * A lookup matches numbers as Android does (PhoneNumberUtils.compare); a filter matches the start of the name or
     * of one of its words, ignoring case, or, when it holds digits, numbers containing those digits.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val filter = uri.lastPathSegment.orEmpty().lowercase()
        val digits = filter.filter(Char::isDigit)
        val columns = projection ?: arrayOf("_id", "display_name", "number", "photo_uri")
        val out = MatrixCursor(columns)
        db.query("contacts", arrayOf("_id", "name", "number"), null, null, null, null, "name").use {
            while (it.moveToNext()) {
                val (id, name, number) = Triple(it.getLong(0), it.getString(1), it.getString(2))
                val matches = if (uri.pathSegments[0] == "phone_lookup") {
                    PhoneNumberUtils.compare(number, filter)
                } else {
                    (name.split(' ') + name).any { word -> word.lowercase().startsWith(filter) } ||
                        digits.isNotEmpty() && number.filter(Char::isDigit).contains(digits)
                }
                if (!matches) continue
                val photo = if (photo(id).exists()) "${ContactsContract.Contacts.CONTENT_URI}/$id/photo" else null
                val values = mapOf(
                    "_id" to id, "contact_id" to id, "display_name" to name, "number" to number, "data1" to number,
                    "photo_uri" to photo,
                )
                out.addRow(columns.map { column -> values[column] })
            }
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val photo = values!!.getAsByteArray("photo")
        values.remove("photo")
        val id = db.insertOrThrow("contacts", null, values)
        photo(id).let { if (photo != null) it.writeBytes(photo) else it.delete() }
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(photo(uri.pathSegments[1].toLong()), ParcelFileDescriptor.MODE_READ_ONLY)

    private fun photo(id: Long) = File(context!!.getDir("contacts", Context.MODE_PRIVATE), "$id.jpg")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Adds a contact as the user would in the phone's contacts app; returns its id. */
        fun add(context: Context, name: String, phone: String, photo: ByteArray? = null): Long =
            ContentUris.parseId(
                context.contentResolver.insert(
                    ContactsContract.Contacts.CONTENT_URI,
                    ContentValues().apply { put("name", name); put("number", phone); put("photo", photo) },
                )!!,
            )
    }
}
