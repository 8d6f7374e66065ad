package com.rennono.gamekit.android.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.oasis.sdk.R

/**
 * The screen-record overlay, a single VideoFloatingView for the process, shown and hidden the way
 * FloatingEntry shows the floating menu: it is inflated and attached on the first show(), and
 * later calls only make it visible again.
 */
object VideoFloatingEntry {
    lateinit var view: View

    fun hide() {
        if (this::view.isInitialized) {
            view.visibility = View.GONE
        }
    }

    fun show(activity: Activity) {
        if (!this::view.isInitialized) {
            // The view places itself with its translation, so it is attached at its own size.
            view = LayoutInflater.from(activity).inflate(R.layout.gamekit_videofloating, null)
            activity.window.addContentView(
                view, WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            )
        }
        view.visibility = View.VISIBLE
    }
}
