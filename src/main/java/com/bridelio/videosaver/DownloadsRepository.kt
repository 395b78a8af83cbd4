/*
 * Saves a local file into a public "Download/VideoSaver" folder and lists, deletes, opens and
 * shares the files found there. On API 29 and up it goes through MediaStore's Downloads
 * collection, writing to a pending row that other apps can see only once the copy has finished. On
 * older versions it writes with java.io.File, asks the media scanner to index the result and hands
 * out FileProvider content URIs. save and list each choose a path by SDK level, and delete picks
 * its branch by whether a SavedFile has filePath set, which only the legacy listing does.
 */
package com.bridelio.videosaver

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Copies a file into the system Download folder under
 * "Download/VideoSaver/" and lists everything we saved previously.
 *
 * On API 29+ we use MediaStore; on older
 * devices we write into the public Downloads directory directly.
 */
object DownloadsRepository {

    const val SUBDIR = "VideoSaver"
    /**
     * fileUri appends this to the package name, so a FileProvider must be registered under that
     * authority.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /**
     * dateAdded is in milliseconds on both paths; the MediaStore listing converts from seconds.
     */
    data class SavedFile(
        val uri: Uri,
        val name: String,
        val size: Long,
        val dateAdded: Long, // millis
        val mime: String,
        val filePath: String? = null, // non-null on legacy API
    )

    data class SaveResult(val uri: Uri, val name: String)

    // ---- save -------------------------------------------------------------

    fun save(context: Context, src: File): SaveResult {
        /**
         * The name is sanitized before mimeFor runs, so the MIME type comes from the cleaned
         * extension.
         */
        val displayName = sanitize(src.name)
        val mime = mimeFor(displayName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveWithMediaStore(context, src, displayName, mime)
        } else {
            saveLegacy(context, src, displayName, mime)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveWithMediaStore(
        context: Context, src: File, displayName: String, mime: String,
    ): SaveResult {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/" + SUBDIR
            )
            // Pending rows are hidden from other apps until IS_PENDING is set back to 0 after the
            // copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when no row can be created, and that becomes an IOException.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create a file in Download/$SUBDIR")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { it.copyTo(out) }
            } ?: throw IOException("Could not open the destination file")
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Throwable) {
            // Removes the half-written row. runCatching keeps a failure here from replacing the
            // original error, which is rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return SaveResult(uri, displayName)
    }

    @Suppress("DEPRECATION")
    private fun saveLegacy(
        context: Context, src: File, displayName: String, mime: String,
    ): SaveResult {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            SUBDIR
        )
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("Cannot create Download/$SUBDIR")
        }
        // Avoid overwriting an existing file with the same name.
        var dest = File(dir, displayName)
        // For "clip.mp4" the loop tries "clip (1).mp4", then "clip (2).mp4", until one is free. A
        // name with no dot keeps its whole text as base and gets "clip (1)".
        val base = displayName.substringBeforeLast('.')
        val ext = displayName.substringAfterLast('.', "")
        var n = 1
        while (dest.exists()) {
            val name = if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
            dest = File(dir, name)
            n++
        }
        src.copyTo(dest, overwrite = true)
        // The scan runs asynchronously with no callback, so the file may show up in media apps a
        // little later.
        MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), arrayOf(mime), null)
        // A content:// URI is readable by other apps; a raw file:// one is not.
        val uri = fileUri(context, dest)
        return SaveResult(uri, dest.name)
    }

    // ---- list -------------------------------------------------------------

    fun list(context: Context): List<SavedFile> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listFromMediaStore(context)
        else listLegacy(context)

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun listFromMediaStore(context: Context): List<SavedFile> {
        val out = mutableListOf<SavedFile>()
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.DATE_ADDED,
            MediaStore.Downloads.MIME_TYPE,
            MediaStore.Downloads.RELATIVE_PATH,
        )
        // LIKE '%VideoSaver%' also matches folders such as "Download/VideoSaverOld/", so each row
        // is checked again below.
        val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
        val selectionArgs = arrayOf("%$SUBDIR%")
        val sort = "${MediaStore.Downloads.DATE_ADDED} DESC"
        context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection,
            selection, selectionArgs, sort
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val iName = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val iSize = c.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
            val iDate = c.getColumnIndexOrThrow(MediaStore.Downloads.DATE_ADDED)
            val iMime = c.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)
            val iPath = c.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
            while (c.moveToNext()) {
                // "Download/VideoSaver/" trims to "Download/VideoSaver" and passes the check;
                // "Download/VideoSaverOld" fails it.
                val path = c.getString(iPath)?.trimEnd('/') ?: ""
                if (!path.endsWith(SUBDIR)) continue // only ours
                val id = c.getLong(iId)
                out += SavedFile(
                    uri = Uri.withAppendedPath(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toString()
                    ),
                    name = c.getString(iName) ?: "file",
                    size = c.getLong(iSize),
                    dateAdded = c.getLong(iDate) * 1000L,
                    mime = c.getString(iMime) ?: "video/*",
                )
            }
        }
        return out
    }

    @Suppress("DEPRECATION")
    private fun listLegacy(context: Context): List<SavedFile> {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            SUBDIR
        )
        // listFiles returns null when the folder is missing, and orEmpty turns that into an empty
        // list.
        return dir.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.map { f ->
                SavedFile(
                    uri = fileUri(context, f),
                    name = f.name,
                    size = f.length(),
                    dateAdded = f.lastModified(),
                    mime = mimeFor(f.name),
                    filePath = f.absolutePath,
                )
            }
            .orEmpty()
    }

    // ---- actions ----------------------------------------------------------

    fun delete(context: Context, file: SavedFile): Boolean {
        // Legacy records are deleted as plain files. The return inside let exits delete, and a
        // rescan after success lets the media index drop the entry.
        file.filePath?.let { path ->
            return File(path).delete().also { ok ->
                if (ok) MediaScannerConnection.scanFile(
                    context, arrayOf(path), arrayOf(file.mime), null
                )
            }
        }
        return runCatching {
            // Succeeds only if exactly one row was removed. Any exception, such as a permission
            // failure, yields false.
            context.contentResolver.delete(file.uri, null, null) == 1
        }.getOrDefault(false)
    }

    fun open(context: Context, file: SavedFile): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(file.uri, file.mime)
            // The read grant lets the viewer open a content URI that it could not otherwise
            // access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return startActivity(context, intent)
    }

    fun share(context: Context, file: SavedFile): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = file.mime
            putExtra(Intent.EXTRA_STREAM, file.uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read flag sits on the inner SEND intent that the chooser forwards.
        return startActivity(
            context, Intent.createChooser(intent, context.getString(R.string.share_title))
        )
    }

    /**
     * Returns false instead of throwing when the launch fails, for example when no app handles the
     * intent.
     */
    private fun startActivity(context: Context, intent: Intent): Boolean =
        runCatching { context.startActivity(intent); true }.getOrDefault(false)

    private fun fileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(
            context, context.packageName + AUTHORITY_SUFFIX, file
        )

    private fun mimeFor(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: if (ext in setOf("mp4", "webm", "mkv", "mov", "m4v", "3gp")) "video/*" else "video/mp4"
    }

    private fun sanitize(name: String): String {
        // Replaces backslash, slash, colon, *, ?, double quote, <, >, | and control characters, so
        // "a/b:c.mp4" becomes "a_b_c.mp4".
        var s = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")
        // Collapses runs of whitespace, then strips leading and trailing dots and spaces: " .clip.
        // " becomes "clip".
        s = s.replace(Regex("\\s+"), " ").trim().trim('.', ' ')
        // A name that ends up blank gets a timestamp name with no extension, which mimeFor maps to
        // "video/mp4".
        return s.ifBlank { "video_${System.currentTimeMillis()}" }
    }

    /**
     * The pattern follows the device locale for month names.
     */
    fun formatDate(millis: Long): String =
        SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(Date(millis))

    /**
     * Thresholds are binary multiples. For example, 1572864 bytes gives "1.5 MB" and 1536 bytes
     * rounds to "2 KB". Values under 1024 are returned as a bare number with no unit.
     */
    fun formatSize(bytes: Long): String = when {
        // 1.073741824e9 equals 1024 to the third power, so GB here means binary gigabytes.
        bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", bytes / 1.073741824e9)
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1.048576e6)
        bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
        else -> "$bytes"
    }
}
