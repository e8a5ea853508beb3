/*
 * Stand-in for the phone's media provider, which Robolectric lacks: the "media" authority's
 * MediaStore.Downloads rows live in SQLite and their files in a folder. The start and the tests
 * register it; the manifest does not.
 */
package app.grab.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private lateinit var folder: File

    override fun onCreate(): Boolean {
        folder = context!!.getDir("media", 0)
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER, _size INTEGER, date_modified INTEGER)"
        )
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun shutdown() = db.close()

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
    ): Cursor = where(uri, selection, args) { w, a -> db.query("downloads", projection, w, a, null, null, sort) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values).apply { put("date_modified", System.currentTimeMillis() / 1000) }
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, row))
    }

    /** The size and time are taken from the file, as the phone's scanner would. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = ContentValues(values).apply {
            put("_size", file(uri).length())
            put("date_modified", System.currentTimeMillis() / 1000)
        }
        return where(uri, selection, args) { w, a -> db.update("downloads", row, w, a) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        file(uri).delete()
        return where(uri, selection, args) { w, a -> db.delete("downloads", w, a) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)

    // A uri that ends in a row id narrows the selection to that row.
    private fun <T> where(uri: Uri, selection: String?, args: Array<String>?, run: (String?, Array<String>?) -> T): T {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return run(selection, args)
        return run("_id=?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id.toString()) + (args ?: emptyArray()))
    }
}
