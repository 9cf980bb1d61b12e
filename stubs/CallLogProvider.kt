// Stand-in for the phone's call-log provider (authority "call_log"), which Robolectric does not
// have. It keeps the calls in an in-memory SQLite table with CallLog.Calls' column names, answers
// queries (projection, selection with its arguments, sort order) and inserts, and tells the
// observers of CallLog.Calls.CONTENT_URI of each insert, as the phone's provider does.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls

class CallLogProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY, ${Calls.NUMBER} TEXT, " +
                "${Calls.CACHED_NAME} TEXT, ${Calls.TYPE} INTEGER, ${Calls.DATE} INTEGER)"
        )
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("calls", null, values)
        context!!.contentResolver.notifyChange(Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id)
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Changes nothing and returns 0, unlike the phone's provider, which updates the matching
     * calls.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * Removes nothing and returns 0, while the phone's provider deletes the matching calls.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
