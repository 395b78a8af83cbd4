/*
 * Stand-in for the device's MediaStore provider, Downloads collection only: Robolectric answers the
 * media authority with a fake that refuses what a device allows. The host puts it in place, as
 * Android would (Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY));
 * the app never names it. Rows live in SQLite, files under external storage at RELATIVE_PATH.
 */
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Downloads
import java.io.File

/**
 * Each row records its file's path, through which openFile, update and delete reach the file.
 */
class DownloadsProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = context!!.openOrCreateDatabase("media.db", 0, null)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS downloads (${Downloads._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Downloads.DISPLAY_NAME} TEXT, ${Downloads.MIME_TYPE} TEXT, " +
                "${Downloads.RELATIVE_PATH} TEXT, ${Downloads.IS_PENDING} INTEGER DEFAULT 0, " +
                "${Downloads.SIZE} INTEGER DEFAULT 0, ${Downloads.DATE_ADDED} INTEGER, ${Downloads.DATA} TEXT)"
        )
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val path = row.getAsString(Downloads.RELATIVE_PATH).trimEnd('/') + "/"
        val file = File(Environment.getExternalStorageDirectory(), path + row.getAsString(Downloads.DISPLAY_NAME))
        file.parentFile?.mkdirs()
        file.createNewFile()
        row.put(Downloads.RELATIVE_PATH, path)
        row.put(Downloads.DATA, file.absolutePath)
        row.put(Downloads.DATE_ADDED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, row))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = ContentValues(values)
        row.put(Downloads.SIZE, fileOf(uri).length())
        return db.update("downloads", row, "${Downloads._ID} = ?", arrayOf(uri.lastPathSegment))
    }

    /**
     * This stub ignores the URI's row id and lets the selection alone pick rows, unlike
     * MediaStore, which limits an item URI to its row.
     */
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor = db.query("downloads", projection, selection, selectionArgs, null, null, sortOrder)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val file = fileOf(uri)
        return db.delete("downloads", "${Downloads._ID} = ?", arrayOf(uri.lastPathSegment))
            .also { if (it > 0) file.delete() }
    }

    /**
     * This stub always gives null, whereas MediaStore gives the item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    private fun fileOf(uri: Uri): File =
        db.query("downloads", arrayOf(Downloads.DATA), "${Downloads._ID} = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { File(if (it.moveToFirst()) it.getString(0) else "") }
}
