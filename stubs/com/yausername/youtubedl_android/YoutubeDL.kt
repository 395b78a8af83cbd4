/*
 * Stand-in for youtubedl-android's YoutubeDL, whose classes start an Android python that can't run
 * here: it runs the same bundled yt-dlp zip app (res/raw/ytdlp) with the machine's python3. Two
 * settings, as system properties: youtubedl.python names the interpreter (python3), and
 * youtubedl.release the yt-dlp release that an update takes (a file, or an http address on this
 * machine), since the release server can't be had here.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object YoutubeDL {

    enum class UpdateChannel { STABLE }

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    class CanceledException : Exception("Canceled")

    class YoutubeDLResponse(val exitCode: Int, val out: String, val err: String)

    private val processes = ConcurrentHashMap<String, Process>()
    private val percent = Regex("""^\[download]\s+([\d.]+)%""")
    private val eta = Regex("""ETA\s+((?:\d+:)*\d+)""")

    @Volatile
    private var engine: File? = null

    private val python get() = System.getProperty("youtubedl.python", "python3")

    private fun engineFile(context: Context) =
        File(context.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")

    /** Extracts the bundled engine when absent; throws when python3 or the engine can't be had. */
    fun init(context: Context) {
        run(listOf(python, "--version"))
        val file = engineFile(context)
        if (!file.exists()) {
            val id = context.resources.getIdentifier("ytdlp", "raw", context.packageName)
            if (id == 0) throw IOException("The bundled yt-dlp is missing")
            file.parentFile?.mkdirs()
            context.resources.openRawResource(id).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        }
        engine = file
    }

    /**
     * Runs yt-dlp with the request, calling back for every line of its output with the percent and
     * the ETA in seconds of a `[download]` line (-1 for what the line doesn't hold).
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val file = engine ?: throw IllegalStateException("YoutubeDL.init was not called")
        val builder = ProcessBuilder(listOf(python, file.absolutePath) + request.buildCommand())
        builder.environment()["PYTHONUNBUFFERED"] = "1"
        val process = builder.start()
        processId?.let { processes[it] = process }
        val err = StringBuilder()
        val errReader = Thread { err.append(process.errorStream.bufferedReader().readText()) }
        errReader.start()
        val out = StringBuilder()
        process.inputStream.bufferedReader().forEachLine { line ->
            out.append(line).append('\n')
            val pct = percent.find(line)?.groupValues?.get(1)?.toFloatOrNull() ?: -1f
            val seconds = if (pct < 0) -1L else eta.find(line)?.groupValues?.get(1)
                ?.split(':')?.fold(0L) { total, part -> total * 60 + part.toLong() } ?: -1L
            callback?.invoke(pct, seconds, line)
        }
        val exitCode = process.waitFor()
        errReader.join()
        // destroyProcessById takes the process out of the table before it ends it.
        if (processId != null && processes.remove(processId) == null) throw CanceledException()
        return YoutubeDLResponse(exitCode, out.toString(), err.toString())
    }

    fun destroyProcessById(id: String): Boolean {
        val process = processes.remove(id) ?: return false
        process.destroy()
        return true
    }

    fun version(context: Context): String? =
        run(listOf(python, engineFile(context).absolutePath, "--version")).trim()

    /** Replaces the engine with the release that youtubedl.release names when its version differs. */
    fun updateYoutubeDL(context: Context, updateChannel: UpdateChannel): UpdateStatus {
        val release = System.getProperty("youtubedl.release")
            ?: throw IOException("The yt-dlp release server can't be reached")
        val download = File(context.cacheDir, "yt-dlp-release")
        if (release.startsWith("http")) {
            URL(release).openStream().use { input -> download.outputStream().use { input.copyTo(it) } }
        } else {
            File(release).copyTo(download, overwrite = true)
        }
        val newVersion = run(listOf(python, download.absolutePath, "--version")).trim()
        if (newVersion == version(context)) {
            download.delete()
            return UpdateStatus.ALREADY_UP_TO_DATE
        }
        download.copyTo(engineFile(context), overwrite = true)
        download.delete()
        return UpdateStatus.DONE
    }

    private fun run(command: List<String>): String {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("${command.first()} failed: $output")
        return output
    }
}
