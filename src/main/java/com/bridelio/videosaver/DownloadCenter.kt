/*
 * Queues download links onto a two-thread pool, runs each through YoutubeDL into a staging folder,
 * then hands the largest new file to DownloadsRepository and reports every state change to
 * listeners. submit records the job in jobs and order before scheduling it, so listing calls see
 * it at once. runJob moves it from QUEUED to RUNNING, SAVING and DONE, or to FAILED or CANCELED,
 * emitting after each change. cancel only sets a flag and destroys the process keyed by the job
 * id, and runJob checks that flag before starting, in the progress callback, after execute returns
 * and when an exception is caught.
 */
package com.bridelio.videosaver

import android.content.Context
import android.net.Uri
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Process-wide download queue. Downloads run on a background executor that
 * is independent of any activity.
 *
 * The Job objects are mutable and observed via [addListener]; listeners may
 * be called on a worker thread and must marshal themselves to the main
 * thread.
 */
object DownloadCenter {

    /**
     * DONE, FAILED and CANCELED are final; isActive treats only the other three as in progress.
     */
    enum class Status { QUEUED, RUNNING, SAVING, DONE, FAILED, CANCELED }

    class Job internal constructor(
        val id: String,
        val url: String,
        val platform: UrlHelper.Platform,
    ) {
        /**
         * Every field is volatile because the worker thread writes it while cancel callers and
         * listeners read it from other threads.
         */
        @Volatile var status: Status = Status.QUEUED
        @Volatile var progress: Float = 0f
        /**
         * -1 means no estimate yet; only non-negative values from the progress callback replace
         * it.
         */
        @Volatile var etaSeconds: Long = -1L
        @Volatile var title: String = ""
        @Volatile var lastLine: String = ""
        @Volatile var savedUri: Uri? = null
        @Volatile var savedName: String = ""
        @Volatile var error: String? = null
        /**
         * Set by cancel; runJob polls this flag at fixed points instead of being stopped directly.
         */
        @Volatile var cancelRequested: Boolean = false

        val isActive: Boolean
            get() = status == Status.QUEUED || status == Status.RUNNING || status == Status.SAVING
    }

    // Number of parallel download workers.
    private const val MAX_CONCURRENT = 2
    /**
     * Subfolder created under the external files dir, or under filesDir when that is unavailable;
     * each job stages in a folder named by its id inside it.
     */
    private const val STAGING_DIR = "stage"

    private val executor = Executors.newFixedThreadPool(MAX_CONCURRENT) { task ->
        Thread(task, "download")
    }
    /**
     * Entries are never removed, so job lookups and recentJobs keep finished jobs for the life of
     * the process.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val order = CopyOnWriteArrayList<String>()
    private val listeners = CopyOnWriteArrayList<(Job) -> Unit>()

    fun addListener(listener: (Job) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Job) -> Unit) { listeners.remove(listener) }

    fun job(id: String): Job? = jobs[id]

    /** Jobs still queued, running or saving, in submission order. */
    fun activeJobs(): List<Job> = order.mapNotNull { jobs[it] }.filter { it.isActive }
    /** All jobs, newest first. */
    fun recentJobs(): List<Job> = order.mapNotNull { jobs[it] }.reversed()

    /**
     * The job is stored and emitted as QUEUED before the executor runs it, so listeners always see
     * the queued state first.
     */
    fun submit(context: Context, url: String, platform: UrlHelper.Platform): Job {
        val job = Job(UUID.randomUUID().toString(), url, platform)
        jobs[job.id] = job
        order.add(job.id)
        emit(job)
        // The application context is passed so the worker never holds on to an activity.
        val app = context.applicationContext
        executor.execute { runJob(app, job) }
        return job
    }

    /**
     * Kill the subprocess (if any) and flip a still-queued job straight to
     * CANCELED. Safe to call on any job.
     */
    fun cancel(id: String) {
        val job = jobs[id] ?: return
        if (!job.isActive) return
        job.cancelRequested = true
        // The process id is the job id, the same one runJob passes to execute; runCatching covers
        // the case where no process exists yet.
        runCatching { YoutubeDL.destroyProcessById(job.id) }
        // A RUNNING or SAVING job stays in that state here; runJob marks it CANCELED once execute
        // returns or throws.
        if (job.status == Status.QUEUED) {
            job.status = Status.CANCELED
            job.error = "Canceled"
            emit(job)
        }
    }

    fun cancelActive() {
        activeJobs().forEach { cancel(it.id) }
    }

    private fun runJob(app: Context, job: Job) {
        // Covers a job canceled while it waited for a worker thread.
        if (job.cancelRequested) {
            job.status = Status.CANCELED
            job.error = "Canceled"
            emit(job)
            return
        }

        job.status = Status.RUNNING
        emit(job)

        // A folder of the job's own, so that parallel jobs never take or clean up each other's files.
        val stage = File(app.getExternalFilesDir(null) ?: app.filesDir, "$STAGING_DIR/${job.id}")
        if (!stage.isDirectory && !stage.mkdirs()) {
            fail(job, "Cannot create the working folder")
            return
        }
        // Names present before this run; cleanup and the final-file choice both skip them.
        val existingBefore = stage.listFiles()?.map { it.name }?.toSet() ?: emptySet()

        try {
            if (!EngineManager.ensureReadyBlocking(app)) {
                fail(job, "Download engine failed to start: ${EngineManager.lastError ?: "unknown error"}")
                return
            }

            val request = buildRequest(job.url, stage)
            val response = YoutubeDL.execute(request, job.id) { progress, etaSec, line ->
                if (job.cancelRequested) return@execute
                if (progress >= 0) job.progress = progress
                if (etaSec >= 0) job.etaSeconds = etaSec
                job.lastLine = line
                emit(job)
            }

            if (job.cancelRequested) {
                cleanupPartials(stage, existingBefore)
                job.status = Status.CANCELED
                job.error = "Canceled"
                emit(job)
                return
            }

            if (response.exitCode != 0) {
                // stderr is preferred, but a blank stderr falls back to stdout, then to an empty
                // string.
                val raw = response.err?.takeIf { it.isNotBlank() } ?: response.out ?: ""
                fail(job, ErrorText.describe(raw))
                cleanupPartials(stage, existingBefore)
                return
            }

            // Pick the largest newly produced, non-empty, non-partial file.
            val produced = stage.listFiles()
                ?.filter { it.isFile && it.name !in existingBefore && !isPartial(it.name) }
                ?.filter { it.length() > 0L }
                ?: emptyList()
            // For example, new files of 3 MB and 40 MB yield the 40 MB one.
            val finalFile = produced.maxByOrNull { it.length() }
            if (finalFile == null) {
                fail(job, "No file was produced. The link may be private, deleted or unsupported.")
                cleanupPartials(stage, existingBefore)
                return
            }

            job.title = finalFile.nameWithoutExtension
            job.status = Status.SAVING
            emit(job)

            // The staged file is deleted only after save returns; if save throws, the catch below
            // reports the error.
            val saved = DownloadsRepository.save(app, finalFile)
            finalFile.delete()
            cleanupPartials(stage, existingBefore)

            job.savedUri = saved.uri
            job.savedName = saved.name
            job.progress = 100f
            job.status = Status.DONE
            emit(job)
        } catch (e: InterruptedException) {
            cleanupPartials(stage, existingBefore)
            job.status = Status.CANCELED
            job.error = "Canceled"
            emit(job)
        } catch (t: Throwable) {
            cleanupPartials(stage, existingBefore)
            // A destroyed subprocess may surface as a CanceledException.
            if (job.cancelRequested || t is YoutubeDL.CanceledException) {
                job.status = Status.CANCELED
                job.error = "Canceled"
            } else {
                job.status = Status.FAILED
                job.error = t.message?.takeIf { it.isNotBlank() } ?: "Download failed"
            }
            emit(job)
        }
    }

    /**
     * The yt-dlp options for one job, as flag/value pairs (a null value is a
     * bare flag). [buildRequest] replays them onto the request object.
     */
    internal fun buildArgs(stagePath: String): List<Pair<String, String?>> =
        buildList {
            // One progress report per line, which lets the callback receive each update
            // separately.
            add("--newline" to null)
            add("--no-mtime" to null)
            add("--no-playlist" to null)
            // chunked(2) pairs items as flag then value, so ARGS must have an even length or it[1]
            // throws.
            FileNamePolicy.ARGS.chunked(2).forEach { add(it[0] to it[1]) }
            // Prefer H.264 mp4 video with m4a audio, then any mp4, then
            // whatever is best.
            add("-f" to FormatPolicy.SELECTION)
            FormatPolicy.EXTRA_ARGS.chunked(2).forEach { add(it[0] to it[1]) }
            // Output template names the file after its title and id inside the staging folder.
            add("-o" to File(stagePath, "%(title)s [%(id)s].%(ext)s").absolutePath)
        }

    private fun buildRequest(url: String, stage: File): YoutubeDLRequest {
        val request = YoutubeDLRequest(url)
        for ((flag, value) in buildArgs(stage.absolutePath)) {
            // A null value is added as a flag with no argument.
            if (value == null) request.addOption(flag) else request.addOption(flag, value)
        }
        return request
    }

    private fun fail(job: Job, message: String) {
        job.status = Status.FAILED
        job.error = message
        emit(job)
    }

    /**
     * Matches by lowercase suffix, so "clip.PART" counts as partial.
     */
    private fun isPartial(name: String): Boolean {
        val lower = name.lowercase()
        return lower.endsWith(".part") || lower.endsWith(".ytdl") ||
            lower.endsWith(".temp") || lower.endsWith(".temp.mp4") || lower.endsWith(".frag")
    }

    private fun cleanupPartials(stage: File, keep: Set<String>) {
        stage.listFiles()?.forEach { file ->
            if (file.name !in keep && (isPartial(file.name) || file.length() == 0L)) {
                file.delete()
            }
        }
        // The job's folder goes once it is empty.
        stage.delete()
    }

    private fun emit(job: Job) {
        // Listeners run synchronously on the calling thread, often a worker thread.
        listeners.toList().forEach { it(job) }
    }
}
