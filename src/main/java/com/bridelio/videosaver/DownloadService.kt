/*
 * Runs the download notification as a foreground service. start and cancelAll both launch it
 * through startForegroundService, and the notification's cancel button sends the same cancel
 * intent as cancelAll. onCreate goes foreground at once with a waiting notification and subscribes
 * to DownloadCenter. Every job event and every start command then calls refresh on the main
 * thread, which either redraws the notification from the first active job or tears the service
 * down.
 */
package com.bridelio.videosaver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that shows the progress of the active job in
 * [DownloadCenter] in a notification with a cancel action, and stops itself
 * once no jobs are active.
 */
class DownloadService : Service() {

    private val mainHandler = Handler(Looper.getMainLooper())
    // Listeners may fire off the main thread, so the refresh is posted to it.
    private val listener: (DownloadCenter.Job) -> Unit = { mainHandler.post { refresh() } }

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // A service launched through startForegroundService must call startForeground quickly, so
        // this placeholder goes up before any job state is read.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.notif_waiting), true))
        DownloadCenter.addListener(listener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The safe call skips a null intent, and only intents built by cancelAll or the cancel
        // action carry this extra.
        if (intent?.getBooleanExtra(EXTRA_CANCEL_ALL, false) == true) {
            DownloadCenter.cancelActive()
        }
        refresh()
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // state is rebuilt only on the next start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The lambda is held in a field so the instance removed here is the one added in onCreate.
        DownloadCenter.removeListener(listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun refresh() {
        val active = DownloadCenter.activeJobs()
        if (active.isEmpty()) {
            // Queue drained — hide everything and stop.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Only the first active job is shown, and later jobs appear when it finishes.
        val job = active.first()
        val status = when (job.status) {
            DownloadCenter.Status.QUEUED -> getString(R.string.status_queued)
            DownloadCenter.Status.SAVING -> getString(R.string.status_saving)
            else -> getString(R.string.status_downloading, job.progress.toInt().coerceIn(0, 100))
        }
        val title = job.title.ifBlank { getString(R.string.app_name) }
        // Progress is truncated and clamped, so 142.7 shows 100 and -3 shows 0.
        val notification = buildNotification("$status · $title", false, job.progress.toInt().coerceIn(0, 100))
        notificationManager()?.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(text: String, indeterminate: Boolean, progress: Int = 0): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 0 and 1 keep the open and cancel intents separate, and FLAG_IMMUTABLE is
        // required on newer Android versions.
        val cancelIntent = PendingIntent.getService(
            this, 1, Intent(this, DownloadService::class.java).putExtra(EXTRA_CANCEL_ALL, true),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(text)
            .setSubText(getString(R.string.app_name))
            .setContentIntent(openIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, progress, indeterminate)
            .addAction(0, getString(R.string.cancel), cancelIntent)
            .build()
    }

    private fun createChannel() {
        // Channels exist only from Android O, and older versions ignore the channel id passed to
        // the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = notificationManager() ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notif_channel_desc) }
        nm.createNotificationChannel(channel)
    }

    private fun notificationManager() =
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    companion object {
        private const val CHANNEL_ID = "downloads"
        /**
         * The same id is used by startForeground and notify, so each refresh replaces the
         * foreground notification.
         */
        private const val NOTIFICATION_ID = 42
        private const val EXTRA_CANCEL_ALL = "cancel_all"

        fun start(context: Context) {
            val intent = Intent(context, DownloadService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * If the service is not running, this creates it, and refresh stops it again when no jobs
         * are active.
         */
        fun cancelAll(context: Context) {
            val intent = Intent(context, DownloadService::class.java).putExtra(EXTRA_CANCEL_ALL, true)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
