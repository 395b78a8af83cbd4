/*
 * Tests the saved-files list, its row buttons and DownloadsRepository under Robolectric, with a
 * MediaStore set up before each test. save stores a file through DownloadsRepository.save and then
 * rewrites DATE_ADDED, so order and the shown date are fixed. rows lays the RecyclerView out so
 * its children exist and binds each one to ItemDownloadBinding. Tests click those rows and read
 * the started intents or toasts. checkActivities(true) makes starting an activity with no handler
 * throw, which reaches the open and share failure toasts.
 */
package com.bridelio.videosaver

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bridelio.videosaver.databinding.ItemDownloadBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/** The saved list, open, share, delete, and DownloadsRepository's rules. */
@RunWith(RobolectricTestRunner::class)
class SavedFilesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val savedDir = File(Environment.getExternalStorageDirectory(), "Download/VideoSaver")

    @Before
    fun mediaStore() = setUpMediaStore()

    /** Saves a file of [size] bytes as the app does, dated [dateAddedSeconds]. */
    private fun save(name: String, size: Int, dateAddedSeconds: Long): Uri {
        val src = File(app.cacheDir, name).apply { writeBytes(ByteArray(size)) }
        val uri = DownloadsRepository.save(app, src).uri
        // DATE_ADDED is set in seconds, after saving, so each test controls the order.
        app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.DATE_ADDED, dateAddedSeconds) }, null, null)
        return uri
    }

    private fun rows(activity: MainActivity): List<ItemDownloadBinding> {
        val list = bindingOf(activity).list
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        // Measuring and laying out at 1000 by 2000 pixels makes the list create its child rows,
        // which are then read.
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { ItemDownloadBinding.bind(list.getChildAt(it)) }
    }

    private fun meta(size: String, seconds: Long) =
        app.getString(R.string.file_meta, size, DownloadsRepository.formatDate(seconds * 1000))

    @Test
    fun listShowsOurFilesNewestFirst() {
        save("older.mp4", 2048, 1_700_000_000)
        save("newer.mp4", 3 * 1024 * 1024, 1_700_000_100)
        // A row in a subfolder, Download/VideoSaver/old, must not be listed: only two rows are
        // expected.
        app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, "other.mp4")
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/VideoSaver/old")
        })
        val activity = launchScreen().get()
        val rows = rows(activity)
        assertEquals(listOf("newer.mp4", "older.mp4"), rows.map { it.fileName.text.toString() })
        // 3 MiB reads "3.0 MB" and 2048 bytes "2 KB", the newer file first.
        assertEquals(listOf(meta("3.0 MB", 1_700_000_100), meta("2 KB", 1_700_000_000)), rows.map { it.fileMeta.text.toString() })
        assertEquals(View.GONE, bindingOf(activity).emptyState.visibility)
    }

    @Test
    fun openStartsAViewerOrToasts() {
        val uri = save("clip.mp4", 100, 1_700_000_000)
        val activity = launchScreen().get()
        rows(activity).single().btnOpen.performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.data)
        assertEquals("video/mp4", intent.type)

        // After this, the same click finds no viewer and must toast open_failed.
        shadowOf(app).checkActivities(true)
        rows(activity).single().btnOpen.performClick()
        assertEquals(app.getString(R.string.open_failed), lastToast())
    }

    @Test
    fun shareStartsAChooserOrToasts() {
        val uri = save("clip.mp4", 100, 1_700_000_000)
        val activity = launchScreen().get()
        rows(activity).single().btnShare.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps an ACTION_SEND that carries the saved file's uri as EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        shadowOf(app).checkActivities(true)
        rows(activity).single().btnShare.performClick()
        assertEquals(app.getString(R.string.share_failed), lastToast())
    }

    @Test
    fun deleteRemovesTheFileOrToasts() {
        save("gone.mp4", 100, 1_700_000_000)
        val uri = save("kept.mp4", 100, 1_700_000_100)
        val activity = launchScreen().get()
        rows(activity).first { it.fileName.text.toString() == "gone.mp4" }.btnDelete.performClick()
        // Deleting removes the file itself, not only its row.
        assertFalse(File(savedDir, "gone.mp4").exists())
        assertEquals(listOf("kept.mp4"), rows(activity).map { it.fileName.text.toString() })

        // Removing the row directly makes the next delete fail and toast delete_failed.
        app.contentResolver.delete(uri, null, null)
        rows(activity).single().btnDelete.performClick()
        assertEquals(app.getString(R.string.delete_failed), lastToast())
    }

    @Test
    fun saveSanitizesNamesAndFinishesOrRemovesTheRow() {
        val bad = File(app.cacheDir, " my:clip?*<>|  \"x\".mp4").apply { writeBytes(ByteArray(10)) }
        val saved = DownloadsRepository.save(app, bad)
        // Edge spaces are trimmed, each of : ? * < > | and " becomes _, and the two inner spaces
        // become one.
        assertEquals("my_clip_____ _x_.mp4", saved.name)
        assertTrue(File(savedDir, saved.name).length() == 10L)
        // The saved row must be finished, with IS_PENDING 0, and record the 10-byte size.
        app.contentResolver.query(saved.uri, arrayOf(MediaStore.Downloads.IS_PENDING, MediaStore.Downloads.SIZE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(0, it.getInt(0))
            assertEquals(10L, it.getLong(1))
        }
        val blank = File(app.cacheDir, "...").apply { writeBytes(ByteArray(1)) }
        // "..." leaves no usable name, so a name starting with video_ is used.
        assertTrue(DownloadsRepository.save(app, blank).name.startsWith("video_"))

        val before = DownloadsRepository.list(app).size
        // A missing source throws FileNotFoundException and leaves neither a row nor a file
        // behind.
        assertTrue(runCatching { DownloadsRepository.save(app, File(app.cacheDir, "missing.mp4")) }.exceptionOrNull() is FileNotFoundException)
        assertEquals(before, DownloadsRepository.list(app).size)
        assertFalse(File(savedDir, "missing.mp4").exists())
    }

    @Test
    fun mimeTypeAndSizeFormats() {
        save("a.webm", 1, 1)
        save("b.zzz", 1, 2)
        // b is newer, so it lists first: the unknown .zzz gives video/mp4 and .webm gives
        // video/webm.
        assertEquals(listOf("video/mp4", "video/webm"), DownloadsRepository.list(app).map { it.mime })
        assertEquals(
            listOf("512", "2 KB", "1.5 MB", "3.00 GB"),
            listOf(512L, 2048L, 1536L * 1024, 3L * 1024 * 1024 * 1024).map(DownloadsRepository::formatSize),
        )
    }
}
