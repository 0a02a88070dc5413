/*
 * A foreground service that records the screen to an MP4 file in a fish folder on external
 * storage. start passes in the result code and the data Intent from the screen-capture permission.
 * onStartCommand goes into the foreground with the media-projection type, prepares a MediaRecorder
 * sized to the display, obtains the MediaProjection and mirrors the screen into the recorder's
 * surface through a virtual display. The recorder, display and projection are kept in fields so
 * that onDestroy, reached through stop, can stop the recorder and release the rest.
 */
package com.prirotix.fishapp.ui.floating

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.prirotix.fishapp.R
import com.prirotix.fishapp.utils.Logger
import java.io.File

/**
 * Records the screen through the MediaProjection to a video file in the fish folder, until stopped.
 */
class ScreenRecorderService : Service() {

    companion object {
        private const val CHANNEL_ID = "screen_recorder"
        private const val NOTIFICATION_ID = 2
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_DATA = "data"

        fun start(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, ScreenRecorderService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ScreenRecorderService::class.java))
        }
    }

    /**
     * One logger per service instance, tagged with the service name.
     */
    private val LOGGER = Logger("ScreenRecorderService")
    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.record_screen)).build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.record_screen))
            .setSmallIcon(R.drawable.ic_screen)
            .setOngoing(true)
            .build()
        // The projection may only be taken once the service is in the foreground.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // When the intent or its data extra is missing, the service returns here already in the
        // foreground but without recording. START_NOT_STICKY means the system does not restart the
        // service with a null intent.
        val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_DATA, Intent::class.java) } ?: return START_NOT_STICKY
        val metrics = resources.displayMetrics
        // mkdirs does nothing when the folder already exists.
        val dir = File(Environment.getExternalStorageDirectory(), "fish").apply { mkdirs() }
        // The millisecond time in the name gives each recording its own file.
        val file = File(dir, "record_" + System.currentTimeMillis() + ".mp4")
        // MediaRecorder needs this order: the source, then the output format, then the encoder,
        // size, rate and file, and finally prepare. prepare must come before the surface is read
        // for the virtual display.
        val recorder = MediaRecorder(this).apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(metrics.widthPixels, metrics.heightPixels)
            setVideoFrameRate(30)
            // Four bits per pixel each second. For example, 1080 × 2400 gives 10,368,000 bits per
            // second.
            setVideoEncodingBitRate(metrics.widthPixels * metrics.heightPixels * 4)
            setOutputFile(file.absolutePath)
            prepare()
        }
        // If the result-code extra is missing, it is read as 0.
        val projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data)
        // Recent Android versions require a callback to be registered before createVirtualDisplay
        // is called, otherwise that call throws.
        projection.registerCallback(object : MediaProjection.Callback() {}, null)
        // The virtual display has the same size and density as the screen. AUTO_MIRROR makes it
        // show the default display's content, which is drawn into the recorder's surface.
        virtualDisplay = projection.createVirtualDisplay(
            "fish-record", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
        )
        // Recording starts only after the virtual display is feeding the surface.
        recorder.start()
        // The fields are set only once every step has succeeded. If an earlier step throws, they
        // stay null and onDestroy skips them.
        mediaRecorder = recorder
        mediaProjection = projection
        LOGGER.i("recording to " + file.absolutePath)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recorder is stopped and released before the display and projection go away, so it
        // finishes writing the file while its input still exists.
        mediaRecorder?.apply {
            stop()
            release()
        }
        virtualDisplay?.release()
        mediaProjection?.stop()
    }
}
