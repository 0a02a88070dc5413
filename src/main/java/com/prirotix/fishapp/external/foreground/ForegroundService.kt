/*
 * A started service that moves itself into the foreground with a low-importance ongoing
 * notification; start and stop are the only entry points other code needs. Every start command
 * creates the channel again, rebuilds the notification and calls startForeground. Tapping the
 * notification opens MainActivity. START_STICKY asks the system to restart the service after it is
 * killed.
 */
package com.prirotix.fishapp.external.foreground

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.prirotix.fishapp.R
import com.prirotix.fishapp.ui.main.MainActivity

/**
 * Keeps the app alive with an ongoing notification.
 */
class ForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "foreground_service"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // A service started with startForegroundService must call startForeground soon
            // afterwards, and onStartCommand does so on every start.
            ContextCompat.startForegroundService(context, Intent(context, ForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }

    /**
     * Returning null means the service cannot be bound; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.text_foreground_service)).build()
        )
        // The request code is always 0 and the intent is always the same, so every start refers to
        // one PendingIntent. FLAG_IMMUTABLE is required by recent Android versions.
        val contentIntent = PendingIntent.getActivity(
            this, 0, MainActivity.getIntent(this), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.text_foreground_service_running))
            .setSmallIcon(R.drawable.ic_screen)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }
}
