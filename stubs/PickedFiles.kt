// Stand-in for the system file picker and its documents provider: the file a person picks.
package ru.jalrabex.messages.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Serves offered files from disk with their MIME type, name and size, as the picker's provider
 * would, and answers the app's open-document request with the offered file.
 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String = files.getValue(uri).second

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri).first, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = files.getValue(uri).first
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    companion object {
        private const val AUTHORITY = "com.android.externalstorage.documents"
        private val files = HashMap<Uri, Pair<File, String>>()
        private var offered: Uri? = null

        fun install() {
            files.clear()
            offered = null
            Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
        }

        /** The file the person will pick at the app's next picker request. */
        fun offer(file: File, mimeType: String): Uri =
            Uri.parse("content://$AUTHORITY/document/${files.size}/${Uri.encode(file.name)}").also {
                files[it] = file to mimeType
                offered = it
            }

        /** The offered file, taken by a picker request that the runner answers; null cancels it. */
        fun take(): Uri? = offered.also { offered = null }

        /** Answers the activity's open-document request with the offered file; false when either is missing. */
        fun answer(activity: Activity): Boolean {
            val uri = offered ?: return false
            val shadow = shadowOf(activity)
            while (true) {
                val request = shadow.nextStartedActivityForResult ?: return false
                if (request.intent.action != Intent.ACTION_OPEN_DOCUMENT) continue
                offered = null
                shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
                return true
            }
        }
    }
}
