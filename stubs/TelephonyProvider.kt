// Stand-in for the phone's telephony provider: SMS, MMS and their threads (authorities sms, mms, mms-sms), over SQLite.
package ru.jalrabex.messages.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import java.io.File

/**
 * Serves content://sms (and its boxes, e.g. content://sms/inbox, content://sms/sent), content://sms/<id>;
 * content://mms, content://mms/<id>, content://mms/<id>/part, content://mms/<id>/addr and
 * content://mms/part/<id> (its bytes through openInputStream/openOutputStream);
 * content://mms-sms/threadID?recipient=<address> and, for deletion, content://mms-sms/conversations/<thread>.
 */
class TelephonyProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var files: File

    override fun onCreate(): Boolean {
        // The database lives only in memory, so stored messages and threads are lost when the
        // provider goes away, unlike Android's telephony provider, which keeps them in a database
        // file.
        db = SQLiteDatabase.create(null)
        listOf(
            "CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER," +
                " type INTEGER DEFAULT 1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1," +
                " sub_id INTEGER DEFAULT -1)",
            "CREATE TABLE pdu(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER," +
                " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, m_type INTEGER, ct_l TEXT," +
                " tr_id TEXT, exp INTEGER, m_size INTEGER, v INTEGER, ct_t TEXT, m_id TEXT, d_rpt INTEGER)",
            "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, name TEXT, chset INTEGER," +
                " cid TEXT, cl TEXT, text TEXT, _data TEXT)",
            "CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE threads(_id INTEGER PRIMARY KEY, recipient TEXT)",
        ).forEach(db::execSQL)
        files = context!!.getDir("telephony", Context.MODE_PRIVATE)
        return true
    }

    /** The table a URI names, and the column its path fixes (a row id, an SMS box, the message of parts or addresses). */
    private class Target(val table: String, val column: String? = null, val value: String? = null)

    private fun target(uri: Uri): Target {
        val path = uri.pathSegments
        val first = path.getOrNull(0)
        return when {
            uri.authority == "sms" && first == null -> Target("sms")
            uri.authority == "sms" && first!!.all(Char::isDigit) -> Target("sms", "_id", first)
            uri.authority == "sms" -> Target("sms", "type", BOXES.indexOf(first).toString())
            uri.authority == "mms" && first == null -> Target("pdu")
            uri.authority == "mms" && first == "part" -> Target("part", "_id", path[1])
            uri.authority == "mms" && path.size == 1 -> Target("pdu", "_id", first)
            uri.authority == "mms" && path[1] == "part" -> Target("part", "mid", first)
            uri.authority == "mms" && path[1] == "addr" -> Target("addr", "msg_id", first)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(target: Target, selection: String?): String? =
        listOfNotNull(selection?.let { "($it)" }, target.column?.let { "$it=?" }).joinToString(" AND ").ifEmpty { null }

    private fun args(target: Target, args: Array<out String>?): Array<String> =
        (args.orEmpty().toList() + listOfNotNull(target.value)).toTypedArray()

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        // Any mms-sms query, whatever its path, is answered as a thread-id lookup: a single _id
        // row for the recipient parameters joined by spaces. Android's provider also serves
        // conversation lists and other paths under this authority.
        if (uri.authority == "mms-sms") {
            return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadId(uri.getQueryParameters("recipient").joinToString(" ")))) }
        }
        val target = target(uri)
        return db.query(target.table, projection, where(target, selection), args(target, selectionArgs), null, null, sortOrder)
    }

    /** As on Android, an SMS stored without a thread goes to the thread of its address. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val target = target(uri)
        val row = ContentValues(values ?: ContentValues())
        target.column?.let { row.put(it, target.value) }
        if (target.table == "sms") {
            if (!row.containsKey("thread_id")) row.put("thread_id", threadId(row.getAsString("address").orEmpty()))
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis())
        }
        val id = db.insertOrThrow(target.table, null, row)
        if (target.table == "part") db.execSQL("UPDATE part SET _data=? WHERE _id=?", arrayOf(File(files, "part$id").path, id))
        notify(uri)
        return when (target.table) {
            "part" -> Uri.parse("content://mms/part/$id")
            "addr" -> Uri.withAppendedPath(uri, "$id")
            else -> Uri.parse("content://${uri.authority}/$id")
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri)
        return db.update(target.table, values, where(target, selection), args(target, selectionArgs)).also { if (it > 0) notify(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val count = if (uri.authority == "mms-sms") {
            val thread = arrayOf(uri.lastPathSegment!!)
            db.delete("sms", "thread_id=?", thread) + deleteMms("thread_id=?", thread)
        } else {
            val target = target(uri)
            val where = where(target, selection)
            val args = args(target, selectionArgs)
            if (target.table == "pdu") deleteMms(where, args) else db.delete(target.table, where, args)
        }
        if (count > 0) notify(uri)
        return count
    }

    /** A deleted MMS takes its parts and addresses with it. */
    private fun deleteMms(where: String?, args: Array<String>): Int {
        db.query("pdu", arrayOf("_id"), where, args, null, null, null).use {
            while (it.moveToNext()) {
                db.delete("part", "mid=?", arrayOf(it.getString(0)))
                db.delete("addr", "msg_id=?", arrayOf(it.getString(0)))
            }
        }
        return db.delete("pdu", where, args)
    }

    /** Addresses share a thread as on Android: phone numbers when PhoneNumberUtils.compare holds, others when equal. */
    @Synchronized
    private fun threadId(recipient: String): Long {
        db.query("threads", arrayOf("_id", "recipient"), null, null, null, null, null).use {
            while (it.moveToNext()) {
                val known = it.getString(1)
                if (known == recipient || PhoneNumberUtils.isWellFormedSmsAddress(known) && PhoneNumberUtils.compare(known, recipient)) {
                    return it.getLong(0)
                }
            }
        }
        return db.insertOrThrow("threads", null, ContentValues().apply { put("recipient", recipient) })
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = openFileHelper(uri, mode)

    /**
     * Every URI gives a null type in this stub, unlike Android's SMS and MMS providers, which
     * return MIME types for their URIs.
     */
    override fun getType(uri: Uri): String? = null

    private companion object {
        /** SMS boxes by Telephony.Sms.MESSAGE_TYPE_* value. */
        val BOXES = listOf("all", "inbox", "sent", "draft", "outbox", "failed", "queued")
    }
}
