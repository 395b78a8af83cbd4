/*
 * The screen where a user enters a video link, starts a download, follows its progress and manages
 * the saved files. Typed or pasted text is checked and classified by UrlHelper, submitted to
 * DownloadCenter, and DownloadService is then started. Progress and engine status come back
 * through two listeners that switch to the main thread before rendering. activeJobId ties
 * submission, cancel and completion together: it is set when a job is submitted or seen active,
 * and cleared when that job ends. Listeners are attached in onStart and removed in onStop, so
 * updates render only while the screen is visible; onStart renders the tracked job as it is now.
 */
package com.bridelio.videosaver

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bridelio.videosaver.databinding.ActivityMainBinding
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Id of the job shown in the progress card. When it is null no job is tracked, and the cancel
     * button does nothing.
     */
    private var activeJobId: String? = null

    /**
     * Built lazily, on first use in onCreate, once the activity exists as a Context. A delete
     * refreshes the list only when the repository reports success.
     */
    private val adapter: DownloadAdapter by lazy {
        DownloadAdapter(
            { file ->
                if (!DownloadsRepository.open(this, file)) {
                    toast(getString(R.string.open_failed))
                }
            },
            { file ->
                if (!DownloadsRepository.share(this, file)) {
                    toast(getString(R.string.share_failed))
                }
            },
            { file ->
                if (DownloadsRepository.delete(this, file)) refreshList()
                else toast(getString(R.string.delete_failed))
            },
        )
    }

    /**
     * Kept as a field so that the same instance given to addListener in onStart is the one passed
     * to removeListener in onStop.
     */
    private val engineListener: (EngineManager.State, String?) -> Unit = { state, error ->
        runOnUiThread { renderEngine(state, error) }
    }

    private val jobListener: (DownloadCenter.Job) -> Unit = { job ->
        runOnUiThread { renderJob(job) }
    }

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        binding.btnDownload.setOnClickListener { startDownload() }
        binding.btnPaste.setOnClickListener { pasteFromClipboard() }
        // Cancels only the tracked job, and is a no-op when none is tracked.
        binding.btnCancel.setOnClickListener { activeJobId?.let(DownloadCenter::cancel) }
        binding.btnUpdateEngine.setOnClickListener { updateEngine() }

        binding.inputUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = renderPlatformBadge(s?.toString().orEmpty())
        })

        // The text watcher is already attached, so a clipboard prefill also updates the badge. The
        // explicit render below covers text already present in the field.
        maybeFillFromClipboard()
        renderPlatformBadge(binding.inputUrl.text?.toString().orEmpty())
        renderEngine(EngineManager.state, EngineManager.lastError)
        EngineManager.ensureReadyAsync(this)
        refreshList()
        requestNotificationPermission()
    }

    override fun onStart() {
        super.onStart()
        EngineManager.addListener(engineListener)
        DownloadCenter.addListener(jobListener)
        // A tracked job that ended while the screen was stopped is closed now.
        activeJobId?.let(DownloadCenter::job)?.let(::renderJob)
        // Resume showing a job that is still running.
        DownloadCenter.activeJobs().firstOrNull()?.let {
            activeJobId = it.id
            renderJob(it)
        }
        refreshList()
    }

    override fun onStop() {
        EngineManager.removeListener(engineListener)
        DownloadCenter.removeListener(jobListener)
        super.onStop()
    }

    // ------------------------------------------------------------------ actions

    private fun startDownload() {
        val raw = binding.inputUrl.text?.toString().orEmpty()
        val url = UrlHelper.normalize(raw)
        // normalize returns null for unusable input. The error tells a blank field apart from a
        // malformed link.
        if (url == null) {
            binding.layoutUrl.error =
                getString(if (raw.isBlank()) R.string.no_url else R.string.bad_url)
            return
        }
        binding.layoutUrl.error = null

        val job = DownloadCenter.submit(this, url, UrlHelper.detect(url))
        binding.inputUrl.text?.clear()
        binding.inputUrl.clearFocus()
        hideKeyboard()

        // Set before rendering so the job's later terminal update matches it and gets handled.
        activeJobId = job.id
        renderJob(job)
        DownloadService.start(this)
    }

    private fun updateEngine() {
        // Stays disabled until the update callback runs on the main thread. The callback's first
        // argument is ignored and only the message is shown.
        binding.btnUpdateEngine.isEnabled = false
        binding.engineStatus.text = getString(R.string.engine_updating)
        EngineManager.update(this) { _, message ->
            runOnUiThread {
                binding.btnUpdateEngine.isEnabled = true
                toast(message)
                renderEngine(EngineManager.state, EngineManager.lastError)
            }
        }
    }

    private fun pasteFromClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, coerced to text.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        if (text.isNullOrBlank()) {
            toast(getString(R.string.clipboard_empty))
        } else {
            binding.inputUrl.setText(text)
            binding.inputUrl.setSelection(text.length)
            binding.layoutUrl.error = null
        }
    }

    private fun maybeFillFromClipboard() {
        // Unlike the paste button, this fills only an empty field, and only with text that
        // normalizes to a link.
        if (binding.inputUrl.text?.isNotEmpty() == true) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString() ?: return
        if (UrlHelper.normalize(text) != null) {
            binding.inputUrl.setText(text)
            binding.inputUrl.setSelection(text.length)
        }
    }

    // ------------------------------------------------------------------ rendering

    private fun renderPlatformBadge(raw: String) {
        // Unusable input returns early and leaves the badge as it was.
        val url = UrlHelper.normalize(raw) ?: return
        val platform = UrlHelper.detect(url)
        binding.platformBadge.visibility = View.VISIBLE
        binding.platformBadge.text = platform.label
    }

    private fun renderEngine(state: EngineManager.State, error: String?) {
        when (state) {
            EngineManager.State.READY -> {
                binding.engineStatus.text =
                    getString(R.string.engine_ready, EngineManager.version(this))
                binding.btnUpdateEngine.visibility = View.VISIBLE
            }
            // INITIALIZING and IDLE share one message, and updating is not offered in either
            // state.
            EngineManager.State.INITIALIZING, EngineManager.State.IDLE -> {
                binding.engineStatus.text = getString(R.string.engine_preparing)
                binding.btnUpdateEngine.visibility = View.GONE
            }
            EngineManager.State.FAILED -> {
                val err = error ?: getString(R.string.unknown_error)
                binding.engineStatus.text = getString(R.string.engine_failed, err)
                binding.btnUpdateEngine.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Active jobs refresh the progress card. Inactive ones are treated as terminal updates and
     * close the card only for the tracked job.
     */
    private fun renderJob(job: DownloadCenter.Job) {
        if (job.isActive) {
            activeJobId = job.id
            binding.cardProgress.visibility = View.VISIBLE

            binding.progressTitle.text = when {
                job.title.isNotBlank() -> job.title
                job.status == DownloadCenter.Status.RUNNING -> getString(R.string.status_fetching)
                else -> getString(R.string.status_preparing)
            }

            // The value is truncated and clamped. For example, 42.7 shows as 42, -3 as 0 and 130
            // as 100.
            val pct = job.progress.toInt().coerceIn(0, 100)
            binding.progressIndicator.setProgress(pct)

            binding.progressStatus.text = when (job.status) {
                DownloadCenter.Status.QUEUED -> getString(R.string.status_queued)
                DownloadCenter.Status.SAVING -> getString(R.string.status_saving)
                DownloadCenter.Status.RUNNING -> {
                    val line = job.lastLine
                    // A short downloader line beginning with "[download]" is shown as is. Lines
                    // over 70 characters fall back to the formatted percentage.
                    if (line.startsWith("[download]") && line.length <= 70) line
                    else getString(R.string.status_downloading, pct)
                }
                else -> getString(R.string.status_downloading, pct)
            }

            val eta = formatEta(job.etaSeconds)
            // With an eta of 125 seconds this reads "42% · 2:05". A negative eta gives an empty
            // string, so only "42%" is shown.
            binding.progressNumbers.text =
                if (eta.isEmpty()) "$pct%" else "$pct% · $eta"

            // Cancel is turned off while the file is being saved.
            binding.btnCancel.isEnabled = job.status != DownloadCenter.Status.SAVING
            return
        }

        // Ignore completions for jobs we are not tracking.
        if (activeJobId != job.id) return
        // Clearing this hides the card, and any later update for the same job is ignored.
        activeJobId = null
        binding.cardProgress.visibility = View.GONE

        // Any status other than these three produces no toast.
        when (job.status) {
            DownloadCenter.Status.DONE -> {
                toast(getString(R.string.saved_toast, job.savedName))
                refreshList()
            }
            DownloadCenter.Status.FAILED ->
                toast(job.error ?: getString(R.string.download_failed))
            DownloadCenter.Status.CANCELED ->
                toast(getString(R.string.canceled))
            else -> Unit
        }
    }

    private fun refreshList() {
        // The list is re-read from the repository, and the empty-state view shows when it has no
        // items.
        val items = DownloadsRepository.list(this)
        adapter.submit(items)
        binding.emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private fun formatEta(totalSeconds: Long): String {
        // A negative value means no estimate. Minutes are not wrapped into hours, so 3725 gives
        // "62:05".
        if (totalSeconds < 0) return ""
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return String.format(Locale.US, "%d:%02d", m, s)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root view's window token, which works whichever child last had focus.
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
