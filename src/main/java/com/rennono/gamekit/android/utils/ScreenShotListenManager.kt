package com.rennono.gamekit.android.utils

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.view.ScreenShotMenuView
import com.rennono.gamekit.logging.mdebug

/**
 * Watches the media store for screenshots taken after startListen. A new screenshot goes to the
 * listener when one is set (the customer service page attaches it); otherwise the screenshot menu
 * (share / feedback) is offered over the current activity.
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    interface OnScreenShotListener {
        fun onShot(imagePath: String?)
    }

    companion object {
        fun newInstance(context: Context): ScreenShotListenManager = ScreenShotListenManager(context.applicationContext ?: context)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnScreenShotListener? = null
    private var observer: ContentObserver? = null
    private var startTime = 0L
    private var lastPath: String? = null

    fun setListener(listener: OnScreenShotListener?) {
        this.listener = listener
    }

    fun startListen() {
        if (observer != null) {
            return
        }
        startTime = System.currentTimeMillis()
        val contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                handleMediaChange()
            }
        }
        observer = contentObserver
        context.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver
        )
    }

    /**
     * Reads the newest image; it counts as a screenshot when its path or name says so and it was
     * added after listening started. The media store reports one image several times, so a path
     * is handled once.
     */
    private fun handleMediaChange() {
        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        val path = try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return
                val data = cursor.getString(0) ?: return
                val name = cursor.getString(1) ?: ""
                val addedMillis = cursor.getLong(2) * 1000
                val isShot = data.lowercase().contains("screenshot") || name.lowercase().contains("screenshot")
                if (isShot && addedMillis >= startTime - 1000) data else null
            }
        } catch (e: SecurityException) {
            // Without the media read permission no screenshot can be seen.
            mdebug("ScreenShotListenManager: ${e.message}")
            null
        } ?: return
        if (path == lastPath) {
            return
        }
        lastPath = path
        onShot(path)
    }

    private fun onShot(path: String) {
        val current = listener
        if (current != null) {
            current.onShot(path)
        } else {
            showMenu(path)
        }
    }

    private fun showMenu(path: String) {
        val activity = ActivityUtil.currentActivity
        if (activity.isFinishing) {
            return
        }
        val menu = ScreenShotMenuView(activity)
        menu.setImageFilePath(path)
        val popup = PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        menu.setFeedBackClick {
            popup.dismiss()
            GameKitWebActivity.startSelf(activity, WebURLKit.getCustomerServiceUrl())
        }
        popup.showAtLocation(activity.window.decorView, Gravity.END or Gravity.CENTER_VERTICAL, 0, 0)
    }
}
