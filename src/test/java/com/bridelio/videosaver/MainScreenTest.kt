/*
 * Tests the main screen's first draw and the yt-dlp engine's start, refresh and update under
 * Robolectric. youtubedl.python chooses the interpreter and youtubedl.release names a local zip
 * the update takes as the newest release; both are cleared after each test. writeEngine builds
 * engine zips of any version from the bundled raw resource, and the start and update tests compare
 * versions through YtDlpVersion.
 */
package com.bridelio.videosaver

import android.Manifest
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** The screen, the engine start and the engine update. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Must match the version text inside the bundled engine, because writeEngine replaces exactly
     * this string.
     */
    private val bundled = "2024.09.27"

    @After
    fun clearSettings() {
        System.clearProperty("youtubedl.python")
        System.clearProperty("youtubedl.release")
    }

    @Test
    fun screenOpensWithEveryViewAndEmptyState() {
        val activity = launchScreen().get()
        val binding = bindingOf(activity)
        assertEquals(app.getString(R.string.hint_paste_link), binding.layoutUrl.hint)
        assertTrue(binding.engineStatus.text.isNotBlank())
        assertEquals(View.VISIBLE, binding.emptyState.visibility)
        assertEquals(View.GONE, binding.cardProgress.visibility)
        // Opening requests one permission, POST_NOTIFICATIONS.
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single(),
        )
    }

    @Test
    fun engineStartsAndShowsItsVersion() {
        val binding = bindingOf(launchScreen().get())
        waitUntil("engine ready") { EngineManager.state == EngineManager.State.READY }
        assertEquals(app.getString(R.string.engine_ready, bundled), binding.engineStatus.text.toString())
        assertEquals(View.VISIBLE, binding.btnUpdateEngine.visibility)
    }

    @Test
    fun staleExtractedEngineIsReplacedAtStart() {
        // An engine at 2023.01.01 in this folder is older than the bundled one, so the start is
        // expected to replace it with the bundled version.
        val extracted = File(app.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")
        extracted.parentFile!!.mkdirs()
        writeEngine(extracted, "2023.01.01")
        val binding = bindingOf(launchScreen().get())
        waitUntil("engine ready") { EngineManager.state == EngineManager.State.READY }
        assertEquals(bundled, YtDlpVersion.fromZip(extracted))
        assertEquals(app.getString(R.string.engine_ready, bundled), binding.engineStatus.text.toString())
    }

    @Test
    fun engineFailureShowsTheErrorAndALaterStartRetries() {
        // A path that can't run makes the start fail, and the error must name that path.
        System.setProperty("youtubedl.python", "/nonexistent/python3")
        val binding = bindingOf(launchScreen().get())
        waitUntil("engine failed") { EngineManager.state == EngineManager.State.FAILED }
        val error = EngineManager.lastError!!
        assertTrue(error, error.contains("/nonexistent/python3"))
        assertEquals(app.getString(R.string.engine_failed, error), binding.engineStatus.text.toString())
        assertEquals(View.VISIBLE, binding.btnUpdateEngine.visibility)

        System.clearProperty("youtubedl.python")
        // Once the property is cleared, a direct ensureReadyBlocking succeeds and the open screen
        // redraws to ready without being relaunched.
        assertTrue(EngineManager.ensureReadyBlocking(app))
        waitUntil("status redrawn") { binding.engineStatus.text.toString() == app.getString(R.string.engine_ready, bundled) }
    }

    @Test
    fun updateEngineTakesANewerRelease() {
        // A zip dated 2099.01.01, newer than the bundled engine.
        val release = File(app.cacheDir, "release.zip").also { writeEngine(it, "2099.01.01") }
        System.setProperty("youtubedl.release", release.path)
        val binding = bindingOf(launchScreen().get())
        waitUntil("engine ready") { EngineManager.state == EngineManager.State.READY }

        binding.btnUpdateEngine.performClick()
        // Right after the click, before the update ends, the button is off and the status shows
        // engine_updating.
        assertFalse(binding.btnUpdateEngine.isEnabled)
        assertEquals(app.getString(R.string.engine_updating), binding.engineStatus.text.toString())
        waitUntil("update toast") { lastToast() != null }
        assertEquals("Engine updated to yt-dlp 2099.01.01", lastToast())
        assertTrue(binding.btnUpdateEngine.isEnabled)
        assertEquals(app.getString(R.string.engine_ready, "2099.01.01"), binding.engineStatus.text.toString())
    }

    @Test
    fun updateEngineReportsUpToDateAndErrors() {
        val binding = bindingOf(launchScreen().get())
        waitUntil("engine ready") { EngineManager.state == EngineManager.State.READY }
        // The first pass has no release property and expects the unreachable toast; the second
        // offers the bundled version and expects "already up to date".
        val messages = listOf(null, File(app.cacheDir, "same.zip").also { writeEngine(it, bundled) }.path).map { release ->
            release?.let { System.setProperty("youtubedl.release", it) }
            // Clearing toasts before each click lets the wait catch only the new one.
            ShadowToast.reset()
            binding.btnUpdateEngine.performClick()
            waitUntil("update toast") { lastToast() != null }
            assertTrue(binding.btnUpdateEngine.isEnabled)
            lastToast()
        }
        assertEquals(listOf("The yt-dlp release server can't be reached", "Engine is already up to date"), messages)
        assertEquals(app.getString(R.string.engine_ready, bundled), binding.engineStatus.text.toString())
    }

    /** A runnable yt-dlp zip app: the bundled one under [version], no line before the zip. */
    private fun writeEngine(target: File, version: String) {
        val raw = app.resources.openRawResource(R.raw.ytdlp).readBytes()
        // The raw engine has one line before the zip data; reading starts just after the first
        // newline.
        val start = raw.indexOf('\n'.code.toByte()) + 1
        ZipInputStream(raw.inputStream(start, raw.size - start)).use { input ->
            ZipOutputStream(target.outputStream()).use { out ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    out.putNextEntry(ZipEntry(entry.name))
                    // Every entry is copied as is except version.py, whose version text is
                    // swapped. The output has no leading line, so the zip starts at byte 0.
                    if (entry.name != "yt_dlp/version.py") input.copyTo(out)
                    else out.write(input.readBytes().decodeToString().replace(bundled, version).toByteArray())
                }
            }
        }
    }

    @Test
    fun ytDlpVersionReadsZipsAndComparesDates() {
        // Kept with its leading line, so fromZip must skip it to find the zip.
        val bundledFile = File(app.cacheDir, "bundled").apply { writeBytes(app.resources.openRawResource(R.raw.ytdlp).readBytes()) }
        val plainZip = File(app.cacheDir, "plain.zip").also { writeEngine(it, "2024.10.01") }
        // A zip without yt_dlp/version.py and a file that doesn't exist both give null.
        val noVersion = File(app.cacheDir, "none.zip").also { ZipOutputStream(it.outputStream()).use { z -> z.putNextEntry(ZipEntry("a.py")) } }
        assertEquals(
            listOf(bundled, "2024.10.01", null, null),
            listOf(bundledFile, plainZip, noVersion, File(app.cacheDir, "absent")).map(YtDlpVersion::fromZip),
        )
        // A missing fourth part counts as 0, so bundled is older than "bundled.1" but not the
        // reverse. A null current needs a refresh; a null bundled never does.
        assertEquals(
            listOf(true, false, false, true, false, true, false),
            listOf(
                "2024.01.01" to bundled, bundled to bundled, "2024.10.01" to bundled, bundled to "$bundled.1",
                "$bundled.1" to bundled, null to bundled, bundled to null,
            ).map { (current, bundledVersion) -> YtDlpVersion.needsRefresh(current, bundledVersion) },
        )
    }
}
