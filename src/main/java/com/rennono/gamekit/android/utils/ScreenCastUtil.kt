/*
 * Starts a screen recording in two steps. start asks for the RECORD_AUDIO permission if it is
 * missing, then opens the system screen-capture consent screen with startActivityForResult. The
 * host activity must pass its results to onActivityResult, which starts ScreenCastService with the
 * granted capture data and the screen size. activityRef is the only shared state: start sets it
 * and onActivityResult reads it, so start must be called first.
 */
package com.rennono.gamekit.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.service.ScreenCastService
import com.rennono.gamekit.logging.mdebug
import com.oasis.sdk.R
import java.lang.ref.WeakReference

object ScreenCastUtil {

    /**
     * Held weakly so this object does not keep a finished activity alive; it stays null until
     * start runs.
     */
    private var activityRef: WeakReference<Activity>? = null

    fun start(activity: Activity) {
        activityRef = WeakReference(activity)
        val projectionManager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // If the permission is denied, only a debug log is written and no capture request is
            // made.
            OasisGameKit.requestPermission(activity, arrayOf(Manifest.permission.RECORD_AUDIO))
                .then { activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), CallbackManager.MEDIA_PROJECTION_REQUEST_CODE) }
                .otherwise { mdebug("otherwise permission Manifest.permission.RECORD_AUDIO") }
        } else {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), CallbackManager.MEDIA_PROJECTION_REQUEST_CODE)
        }
    }

    // Handles the result of the screen capture request started in start()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code must match the one passed to startActivityForResult in start(); other
        // results are ignored.
        if (requestCode == CallbackManager.MEDIA_PROJECTION_REQUEST_CODE) {
            // Drops the result without a message when start was never called or the activity has
            // been garbage-collected.
            if (activityRef == null || activityRef?.get() == null) {
                return
            }
            val activity = activityRef?.get()
            // data is null when the user declines the capture consent; the toast then uses the
            // current activity's context with the app language applied.
            if (data == null || activity == null) {
                val context = LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                ToastUtil.showL(context.getString(R.string.gamekit_vedio_recording_failed))
                return
            }

            val intent = Intent(activity, ScreenCastService::class.java).apply {
                putExtra("resultCode", resultCode)
                putExtra("data", data)
                putExtra("width",  DisplayUtil.getScreenWidth(activity))
                putExtra("height",  DisplayUtil.getScreenHeight(activity))
                putExtra("dpi", DisplayUtil.getDisplayMetrics(activity).densityDpi)
                // The millisecond timestamp gives each recording its own file name.
                putExtra("videoName", "${System.currentTimeMillis()}.mp4")
            }
            // From Android 8.0 a service started this way must be a foreground service, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent)
            } else {
                activity.startService(intent)
            }
        }
    }

    fun stop(context: Activity) {
        val intent = Intent(context, ScreenCastService::class.java)
        intent.putExtra("resultCode", 9)
        context.stopService(intent)
    }
}
