/*
 * Initialises the yt-dlp and FFmpeg natives once and broadcasts each state change, with the last
 * error, to registered listeners. Async initialisation and updates both run on one background
 * thread, so they never overlap there. Before the natives are initialised, a stale extracted
 * engine is deleted so the bundled copy is extracted again. The engine version is read once the
 * natives are ready and cached, and it is read again after each update.
 */
package com.bridelio.videosaver

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Owns the lifecycle of the yt-dlp engine (YoutubeDL + FFmpeg natives).
 *
 * The engine initialises once through this manager and screens observe [state].
 */
object EngineManager {

    enum class State { IDLE, INITIALIZING, READY, FAILED }

    /**
     * The single thread runs queued tasks one at a time in submission order, so an update
     * submitted after an async initialisation waits for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "engine-init") }

    /**
     * Volatile so that version() sees, on any thread, the value written on the engine thread; it
     * is null until readiness is reached.
     */
    @Volatile
    private var engineVersion: String? = null

    @Volatile
    var state: State = State.IDLE
        private set

    @Volatile
    var lastError: String? = null
        private set

    /**
     * Copy-on-write lets listeners be added or removed while a notification is running, without a
     * concurrent modification error.
     */
    private val listeners = CopyOnWriteArrayList<(State, String?) -> Unit>()

    /** Observe state changes. The listener is invoked immediately with the current state. */
    fun addListener(listener: (State, String?) -> Unit) {
        listeners.add(listener)
        // Calling the listener right away gives a new observer the current state without waiting
        // for the next change.
        listener(state, lastError)
    }

    fun removeListener(listener: (State, String?) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Queue initialisation unless the engine is already ready. Returns immediately; listeners
     * observe the outcome.
     */
    fun ensureReadyAsync(context: Context) {
        // This check is only a shortcut. If initialisation is already queued, a second task may be
        // queued, but the blocking method checks the state again under its lock.
        if (state == State.READY) return
        val app = context.applicationContext
        executor.execute { ensureReadyBlocking(app) }
    }

    /**
     * Run initialisation on the calling thread, then return the readiness.
     */
    @Synchronized
    fun ensureReadyBlocking(context: Context): Boolean {
        // Because the method is synchronized, a concurrent caller waits and then returns here if
        // the first call succeeded. A FAILED state falls through, so every later call retries.
        if (state == State.READY) return true

        state = State.INITIALIZING
        // Listeners run on the calling thread while the lock is held, before the slow native setup
        // starts.
        notifyListeners()

        val app = context.applicationContext
        return try {
            // This must come before YoutubeDL.init, because a deleted copy is what makes init
            // extract the bundled engine again.
            refreshStaleEngine(app)
            YoutubeDL.init(app)
            FFmpeg.init(app)
            engineVersion = readEngineVersion(app)
            lastError = null
            state = State.READY
            notifyListeners()
            true
        } catch (t: Throwable) {
            // Some throwables have no message, so the class name is used instead and the error
            // text is never null.
            lastError = t.message ?: t.javaClass.simpleName
            state = State.FAILED
            notifyListeners()
            false
        }
    }

    /** Engine version string ("unknown" before the engine is ready or when it cannot be read). */
    fun version(context: Context): String {
        // The cached value is preferred. Otherwise the library is asked, and both a blank result
        // and an exception become "unknown".
        engineVersion?.let { return it }
        if (state != State.READY) return "unknown"
        return runCatching { YoutubeDL.version(context.applicationContext) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "unknown"
    }

    /** Update the engine on a background thread, then report the result through [onDone]. */
    fun update(context: Context, onDone: (updated: Boolean, message: String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            // Update callbacks run on the engine thread, not the caller's thread.
            val ready = ensureReadyBlocking(app)
            if (!ready) {
                onDone(false, lastError ?: "Download engine is not available")
                return@execute
            }
            try {
                val status = YoutubeDL.updateYoutubeDL(app, YoutubeDL.UpdateChannel.STABLE)
                // The cache is refreshed before the message is built, so version(app) below
                // returns the re-read value.
                engineVersion = readEngineVersion(app)
                // Any status other than DONE is reported as already up to date.
                val message = if (status == YoutubeDL.UpdateStatus.DONE) {
                    "Engine updated to yt-dlp ${version(app)}"
                } else {
                    "Engine is already up to date"
                }
                onDone(true, message)
            } catch (t: Throwable) {
                onDone(false, t.message ?: "Engine update failed")
            }
        }
    }

    /**
     * Removes the extracted engine in `noBackupFilesDir` when it is older than the bundled one,
     * so that `init` extracts the bundled copy again.
     */
    private fun refreshStaleEngine(app: Context) {
        val extracted = extractedEngineFile(app)
        if (!extracted.exists()) return

        val current = YtDlpVersion.fromZip(extracted)
        val bundled = bundledEngineVersion(app)
        if (YtDlpVersion.needsRefresh(current, bundled)) {
            extracted.delete()
        }
    }

    /** Version of the engine the app ships, read from the bundled raw resource. */
    private fun bundledEngineVersion(app: Context): String? =
        runCatching {
            app.resources.openRawResource(R.raw.ytdlp).use { stream ->
                YtDlpVersion.fromZip(stream)
            }
        }.getOrNull()

    /**
     * Version of the engine that will actually run: the extracted copy in `noBackupFilesDir`,
     * falling back to the bundled version when the copy cannot be read.
     */
    private fun readEngineVersion(app: Context): String? =
        YtDlpVersion.fromZip(extractedEngineFile(app)) ?: bundledEngineVersion(app)

    /** Location of the engine extracted by the library under `noBackupFilesDir`. */
    private fun extractedEngineFile(app: Context): File =
        File(app.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")

    private fun notifyListeners() {
        // The listeners are called on a snapshot list, on whichever thread changed the state.
        listeners.toList().forEach { it(state, lastError) }
    }
}
