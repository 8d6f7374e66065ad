/*
 * Records the screen into a file: onStartCommand goes foreground, reads the grant and size from
 * the intent extras, prepares a MediaRecorder, turns the grant into a MediaProjection and mirrors
 * it onto a virtual display that draws into the recorder's surface, then starts recording. The
 * three fields hold that chain and are set only while a recording is being set up or running.
 * release stops and frees them, both when setup throws and in onDestroy. A non-null recorder marks
 * a running recording, so further start commands are ignored.
 */
package com.rennono.gamekit.android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.logging.minfo
import java.io.File

/**
 * Foreground service that records the screen, with the microphone, into an mp4 file under the
 * app's Movies folder. ScreenCastUtil starts it with the MediaProjection grant (resultCode, data),
 * the screen size (width, height, dpi) and the file name (videoName); stopping the service ends
 * the recording and finalises the file. The floating recorder view hears "start" and "stop" through
 * the local broadcast com.gamekit.screencast.
 */
class ScreenCastService : Service() {
    private var projection: MediaProjection? = null
    private var recorder: MediaRecorder? = null
    private var display: VirtualDisplay? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification has to be up before the projection is taken.
        startAsForeground()
        // A restart with no intent, or a start while recorder is set, keeps the current recording
        // and only refreshes the foreground notification.
        if (intent == null || recorder != null) {
            return START_NOT_STICKY
        }
        val resultCode = intent.getIntExtra("resultCode", 0)
        @Suppress("DEPRECATION")
        val data: Intent? = intent.getParcelableExtra("data")
        val width = intent.getIntExtra("width", 0)
        val height = intent.getIntExtra("height", 0)
        val dpi = intent.getIntExtra("dpi", 0)
        val videoName = intent.getStringExtra("videoName") ?: "${System.currentTimeMillis()}.mp4"
        if (data == null || width <= 0 || height <= 0) {
            merror("ScreenCastService: missing projection grant or screen size")
            // stopSelf leads to onDestroy, which calls release with nothing to free and still
            // broadcasts "stop".
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the file then
            // goes to the internal files directory instead.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir, videoName)
            val mediaRecorder = createRecorder(file, width, height)
            // Stored before the projection is taken, so the catch block's release frees the
            // recorder if any later step throws.
            recorder = mediaRecorder
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val mediaProjection = manager.getMediaProjection(resultCode, data)
            projection = mediaProjection
            // The recorder's surface exists only after prepare, which createRecorder has already
            // called; AUTO_MIRROR copies the default display's content onto it.
            display = mediaProjection.createVirtualDisplay(
                "gamekit_screen_cast", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.surface, null, null
            )
            mediaRecorder.start()
            minfo("ScreenCastService: recording to ${file.absolutePath}")
            notifyStatus("start")
        } catch (e: Exception) {
            merror("ScreenCastService: recording failed ${e.message}")
            release()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    private fun createRecorder(file: File, width: Int, height: Int): MediaRecorder {
        // MediaRecorder(Context) exists from API 31; older systems use the deprecated no-argument
        // constructor.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        // MediaRecorder needs this order: sources before the output format, the format before the
        // file, size and encoders, and prepare last; a call out of order throws
        // IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.setVideoSize(width, height)
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Five bits per pixel each second; for example, 1080 x 1920 gives 5 * 2,073,600 =
        // 10,368,000 bit/s.
        mediaRecorder.setVideoEncodingBitRate(5 * width * height)
        mediaRecorder.setVideoFrameRate(30)
        mediaRecorder.prepare()
        return mediaRecorder
    }

    private fun startAsForeground() {
        val channelId = "gamekit_screen_cast"
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Screen recording", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.presence_video_online)
            .setContentTitle("Screen recording")
            .build()
        // From API 29 a service that uses a media projection must name that foreground service
        // type when it goes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notification)
        }
    }

    private fun release() {
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            // stop throws when nothing was recorded; the file is then unusable anyway.
            merror("ScreenCastService: stop failed ${e.message}")
        }
        // Freed even when stop threw, so the fields end up null and a later start command is not
        // mistaken for a running recording.
        recorder?.release()
        recorder = null
        display?.release()
        display = null
        // The projection is stopped only after the virtual display that draws from it has been
        // released.
        projection?.stop()
        projection = null
    }

    /** Tells the floating recorder view whether a recording runs ("start") or not ("stop"). */
    private fun notifyStatus(status: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.gamekit.screencast").putExtra("status", status))
    }

    override fun onDestroy() {
        // release stops the recorder, which finalises the file, before listeners hear "stop".
        release()
        notifyStatus("stop")
        super.onDestroy()
    }
}
