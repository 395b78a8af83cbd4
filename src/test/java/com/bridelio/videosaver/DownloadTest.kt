/*
 * Drives downloads end to end under Robolectric. Some tests type a link to a local HttpServer into
 * the screen and click download. Others point the youtubedl.python property at a generated shell
 * script and submit straight to DownloadCenter. Each test then polls with waitUntil and checks the
 * job's status, the toast, the stage folder and the saved files. After each test, active jobs are
 * canceled, servers stopped and the property cleared, so nothing from one test runs into the next.
 * The last test checks ErrorText.describe on its own.
 */
package com.bridelio.videosaver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Download, cancel, the notification, and the rules of DownloadCenter and ErrorText. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use resolves the path again; the engine tests expect each run to leave a
     * folder named after job.id here.
     */
    private val stage get() = File(app.getExternalFilesDir(null), "stage")
    /**
     * Every server made by server() is added here so stop can shut it down.
     */
    private val servers = mutableListOf<com.sun.net.httpserver.HttpServer>()

    @After
    fun stop() {
        // Cancels any job still running before its server goes away, then stops each server with
        // no delay.
        DownloadCenter.cancelActive()
        servers.forEach { it.stop(0) }
        // Clearing the property lets later tests start the engine normally again.
        System.clearProperty("youtubedl.python")
    }

    /**
     * The body counts up byte by byte, so only its length matters. chunkDelayMs slows the
     * transfer; for example, 600 KiB at 40 ms per chunk stays running long enough to watch.
     */
    private fun server(size: Int, status: Int = 200, chunkDelayMs: Long = 0) =
        serveVideo(ByteArray(size) { it.toByte() }, status, chunkDelayMs).also { servers += it }

    /**
     * Walks stage and its subfolders, so the leftovers of any job count.
     */
    private fun partials() = stage.walk().filter { it.name.contains(".part") || it.name.contains(".ytdl") }.toList()

    @Test
    fun downloadSavesTheFileAndListsIt() {
        val screen = launchScreen()
        val binding = bindingOf(screen.get())
        val queued = DownloadCenter.recentJobs().size
        binding.btnDownload.performClick()
        // An empty field gives no_url and "htp:/x" gives bad_url; neither click may queue a job,
        // which the unchanged count checks.
        assertEquals(app.getString(R.string.no_url), binding.layoutUrl.error)
        binding.inputUrl.setText("htp:/x")
        binding.btnDownload.performClick()
        assertEquals(app.getString(R.string.bad_url), binding.layoutUrl.error)
        assertEquals(queued, DownloadCenter.recentJobs().size)

        val server = server(600 * 1024, chunkDelayMs = 40)
        var progressSeen = false
        for (name in listOf("clip1", "clip2")) {
            binding.inputUrl.setText(server.link("$name.mp4"))
            binding.btnDownload.performClick()
            assertEquals(View.VISIBLE, binding.cardProgress.visibility)
            waitUntil("$name saved") {
                // progressSeen only needs one poll to catch the card with text such as "42% ·
                // 0:03" plus a title and status; the wait itself ends on the saved toast.
                if (binding.cardProgress.visibility == View.VISIBLE &&
                    binding.progressNumbers.text.matches(Regex("""\d+% · \d+:\d\d""")) &&
                    binding.progressTitle.text.isNotBlank() && binding.progressStatus.text.isNotBlank()
                ) progressSeen = true
                // The expected saved name is the link's base name followed by the same name in
                // brackets: clip1.mp4 becomes "clip1 [clip1].mp4".
                lastToast() == app.getString(R.string.saved_toast, "$name [$name].mp4")
            }
            assertEquals(View.GONE, binding.cardProgress.visibility)
        }
        assertTrue(progressSeen)
        val saved = File(Environment.getExternalStorageDirectory(), "Download/VideoSaver")
        // Both files must be complete, 614400 bytes each.
        assertEquals(listOf(600 * 1024L, 600 * 1024L), listOf("clip1", "clip2").map { File(saved, "$it [$it].mp4").length() })
        // Both sides are sorted, so only which names are listed counts, not their order.
        assertEquals(listOf("clip2 [clip2].mp4", "clip1 [clip1].mp4").sorted(), DownloadsRepository.list(app).map { it.name }.sorted())
        assertEquals(2, binding.list.adapter!!.itemCount)
        assertEquals(View.GONE, binding.emptyState.visibility)

        // A download that ends while the screen is stopped is shown once the screen is back.
        binding.inputUrl.setText(server.link("clip3.mp4"))
        binding.btnDownload.performClick()
        // The screen is stopped before the job can end, so the end happens while nothing is shown;
        // recentJobs().first() is read as the newest job.
        screen.pause().stop()
        waitUntil("clip3 ended") { DownloadCenter.recentJobs().first().status == DownloadCenter.Status.DONE }
        // On return the card is hidden, the saved toast shows and the list has the third file.
        screen.restart().resume()
        assertEquals(View.GONE, binding.cardProgress.visibility)
        assertEquals(app.getString(R.string.saved_toast, "clip3 [clip3].mp4"), lastToast())
        assertEquals(3, binding.list.adapter!!.itemCount)
    }

    @Test
    fun serverErrorToastsErrorTextAndKeepsNoPartial() {
        val binding = bindingOf(launchScreen().get())
        // An empty body with status 404.
        binding.inputUrl.setText(server(0, status = 404).link("gone.mp4"))
        binding.btnDownload.performClick()
        // Waits for the toast as well as FAILED, so the toast check below doesn't run before the
        // toast is shown.
        waitUntil("failure") { DownloadCenter.recentJobs().first().status == DownloadCenter.Status.FAILED && lastToast() != null }
        val job = DownloadCenter.recentJobs().first()
        // The error text is also the assertion message, so a failure shows what was reported
        // instead of "404".
        assertTrue(job.error!!, job.error!!.contains("404"))
        assertEquals(job.error, lastToast())
        assertTrue(partials().isEmpty())
    }

    @Test
    fun cancelOnTheCardEndsTheProcessAndCleansUp() {
        val binding = bindingOf(launchScreen().get())
        // 4 MiB at 50 ms per chunk keeps the job running long enough to be canceled mid-transfer.
        binding.inputUrl.setText(server(4 * 1024 * 1024, chunkDelayMs = 50).link("slow.mp4"))
        binding.btnDownload.performClick()
        val job = DownloadCenter.recentJobs().first()
        // Waiting for some progress makes the cancel hit a running transfer, not a queued job.
        waitUntil("download running") { job.progress > 0f }
        binding.btnCancel.performClick()
        waitUntil("canceled", seconds = 5) { lastToast() == app.getString(R.string.canceled) }
        assertEquals(DownloadCenter.Status.CANCELED, job.status)
        // No child process of the test JVM may still have slow.mp4 on its command line, so the
        // engine process must have ended.
        assertFalse(ProcessHandle.current().children().anyMatch { it.info().commandLine().orElse("").contains("slow.mp4") })
        assertTrue(partials().isEmpty())
    }

    @Test
    fun notificationFollowsTheJobAndItsCancelActionCancelsAll() {
        val binding = bindingOf(launchScreen().get())
        val server = server(4 * 1024 * 1024, chunkDelayMs = 50)
        binding.inputUrl.setText(server.link("a.mp4"))
        binding.btnDownload.performClick()
        // The click starts DownloadService; its intent is kept to build and drive the service by
        // hand below.
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        // A second job is queued before the service runs, so the notification's cancel action must
        // end both.
        binding.inputUrl.setText(server.link("b.mp4"))
        binding.btnDownload.performClick()

        // Only created, not yet started, the foreground notification reads notif_waiting.
        val controller = Robolectric.buildService(DownloadService::class.java, intent).create()
        val service = shadowOf(controller.get())
        assertEquals(app.getString(R.string.notif_waiting), NotificationCompat.getContentText(service.lastForegroundNotification))
        controller.startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val first = DownloadCenter.activeJobs().first()
        // Notification 42 carries progress; the text is read only after it starts with
        // "Downloading".
        waitUntil("progress shown") { first.progress > 0f && NotificationCompat.getContentText(nm.getNotification(42)).toString().startsWith("Downloading") }
        val text = NotificationCompat.getContentText(nm.getNotification(42)).toString()
        // For example "Downloading 12% · VideoSaver".
        assertTrue(text, text.matches(Regex("""Downloading \d+% · VideoSaver""")))
        // A non-zero maximum means the bar shows real progress, not an indeterminate one.
        assertNotEquals(0, nm.getNotification(42).extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX))

        // savedIntent is the intent inside the single action's PendingIntent; it is fed to the
        // service as a second command.
        val cancel = shadowOf(nm.getNotification(42).actions.single().actionIntent).savedIntent
        controller.withIntent(cancel).startCommand(0, 2)
        waitUntil("all canceled", seconds = 20) { DownloadCenter.activeJobs().isEmpty() }
        waitUntil("service stopped") { service.isStoppedBySelf }
        // The two newest jobs, a and b, must both end CANCELED.
        assertEquals(setOf(DownloadCenter.Status.CANCELED), DownloadCenter.recentJobs().take(2).map { it.status }.toSet())
    }

    /** Makes yt-dlp a script: it runs [body] in the output folder, with the link as $1. */
    private fun useEngine(body: String) {
        val script = File(app.cacheDir, "engine.sh")
        // The script exits 0 on --version. Otherwise it shifts through the arguments, entering the
        // folder of the path after -o, until one argument is left, so $1 is the link when body
        // runs.
        script.writeText("#!/bin/sh\n[ \"$1\" = --version ] && exit 0\n" +
            "while [ $# -gt 1 ]; do [ \"$1\" = -o ] && cd \"$(dirname \"$2\")\"; shift; done\n$body\n")
        script.setExecutable(true)
        // The job then runs this script in place of the engine's interpreter.
        System.setProperty("youtubedl.python", script.path)
        setUpMediaStore()
    }

    private fun runWithEngine(body: String): DownloadCenter.Job {
        useEngine(body)
        // Port 9 is never contacted, since the script does not read the link except to match its
        // name.
        val job = DownloadCenter.submit(app, "http://127.0.0.1:9/v.mp4", UrlHelper.Platform.OTHER)
        waitUntil("job ended") { !job.isActive }
        return job
    }

    @Test
    fun theLargestNewFinishedFileIsSavedAndTheRestCleaned() {
        stage.mkdirs()
        // A larger file that exists before the run, so size alone can't decide what is saved.
        File(stage, "old.mp4").writeBytes(ByteArray(100_000))
        val job = runWithEngine(
            "head -c 3000 /dev/zero > small.mp4; head -c 40000 /dev/zero > big.mp4\n" +
                "head -c 90000 /dev/zero > big.mp4.part; : > empty.mp4"
        )
        assertEquals(job.error, DownloadCenter.Status.DONE, job.status)
        assertEquals("big.mp4", job.savedName)
        // Afterwards stage holds only old.mp4 and the job's own folder, and that folder keeps only
        // small.mp4.
        assertEquals(setOf("old.mp4", job.id), stage.list()!!.toSet())
        assertEquals(listOf("small.mp4"), File(stage, job.id).list()!!.toList())
    }

    @Test
    fun parallelJobsKeepToTheirOwnFiles() {
        // b ends while a is still running: b takes neither a's finished file nor a's partial one.
        for (a in listOf("head -c 40000 /dev/zero > a.mp4; sleep 2", "head -c 40000 /dev/zero > a.mp4.part; sleep 2; mv a.mp4.part a.mp4")) {
            // a waits 0.3 s and b 1 s before writing, so b finishes while a is still running, in
            // both forms.
            useEngine("case \"$1\" in *a.mp4) sleep 0.3; $a;; *) sleep 1; head -c 3000 /dev/zero > b.mp4;; esac")
            val (b, a) = listOf("b", "a").map { DownloadCenter.submit(app, "http://127.0.0.1:9/$it.mp4", UrlHelper.Platform.OTHER) }
            waitUntil("both ended") { !a.isActive && !b.isActive }
            // error ?: savedName makes a failed job show its message in the comparison.
            assertEquals(listOf("a.mp4", "b.mp4"), listOf(a, b).map { it.error ?: it.savedName })
        }
    }

    @Test
    fun aFailedRunOrNoFileFailsTheJob() {
        stage.mkdirs()
        // stderr has a WARNING before the ERROR and the run leaves x.mp4.part and x.ytdl behind
        // before exiting 1.
        val failed = runWithEngine("echo 'WARNING: slow' >&2; echo 'ERROR: Private video' >&2; : > x.mp4.part; echo y > x.ytdl; exit 1")
        assertEquals(DownloadCenter.Status.FAILED, failed.status)
        assertEquals(ErrorText.describe("ERROR: Private video"), failed.error)
        // The partial files and the job's folder must all be gone.
        assertEquals(emptyList<String>(), stage.list()!!.toList())

        // Exit 0 with no file written still counts as a failure.
        val empty = runWithEngine("exit 0")
        assertEquals(DownloadCenter.Status.FAILED, empty.status)
        assertEquals("No file was produced. The link may be private, deleted or unsupported.", empty.error)
    }

    @Test
    fun errorTextPicksTheLineAndGivesAdvice() {
        // Only blank and [debug] lines give the plain "Download failed".
        assertEquals("Download failed", ErrorText.describe(" \n[debug] x\n"))
        // With no ERROR line, a WARNING line is shown as it stands.
        assertEquals("WARNING: only this", ErrorText.describe("WARNING: only this"))
        // The ERROR line wins over earlier [debug] and WARNING lines, even though they mention
        // Private and login.
        assertEquals(
            "Video unavailable, it may have been removed.",
            ErrorText.describe("[debug] Private\nWARNING: login\nERROR: Video unavailable"),
        )
        // "Private login" gives the private advice, so private is tested before login; --cookies
        // gives the account advice like "login required".
        assertEquals(
            listOf(
                "This media is private, sign in material such as cookies would be needed.",
                "This link needs an account. Try a public link.",
                "This link needs an account. Try a public link.",
                "This link is not supported.",
                "The site refused the request (403). Try again later or update the engine.",
            ),
            listOf("ERROR: Private login", "ERROR: login required", "ERROR: use --cookies", "ERROR: Unsupported URL: x", "ERROR: HTTP Error 403: Forbidden")
                .map(ErrorText::describe),
        )
        val long = "E".repeat(200)
        // 200 characters become 157 plus "...", 160 in all; exactly 160 stays whole.
        assertEquals("E".repeat(157) + "...", ErrorText.describe(long))
        assertEquals("E".repeat(160), ErrorText.describe("E".repeat(160)))
    }
}
