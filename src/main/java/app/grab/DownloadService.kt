/*
 * Runs as a foreground service whose only job is to outlive the activity while Engine reports
 * work. Each start command reposts the notification and records its start id. A single watcher
 * thread polls Engine.busy once a second. When the work ends, the watcher either starts the
 * service again or stops it with the newest recorded id.
 */
package app.grab

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

/**
 * Keeps the process alive in the background while downloads are running, so
 * that leaving the app does not stop them.
 */
class DownloadService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel("grab", "Downloads", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, "grab")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Grab is downloading")
            .setOngoing(true)
            .build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        latest = startId
        // The watching flag keeps one poll thread at a time; a start arriving while it runs only
        // updates latest.
        if (!watching) {
            watching = true
            Thread {
                do {
                    // Sleeping before the first check keeps the service up for at least one
                    // second, even when nothing is busy.
                    Thread.sleep(1000)
                } while (Engine.busy())
                watching = false
                val id = latest
                // A start that saw the flag still set started no watcher, so the service starts
                // again; a start since the id was read keeps the service from stopping.
                if (Engine.busy()) start(this)
                else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(id) }
            }.start()
        }
        // If the system kills the process, the service is not recreated; a later
        // DownloadService.start is needed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Both fields are written by the main thread and the watcher thread, hence volatile.
         */
        @Volatile
        private var watching = false
        @Volatile
        private var latest = 0

        fun start(context: Context): ComponentName? =
            context.startForegroundService(Intent(context, DownloadService::class.java))
    }
}
