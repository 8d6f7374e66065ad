package com.rennono.gamekit.android.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.oasis.sdk.R

/**
 * The screen-record overlay, a single VideoFloatingView for the process, shown and hidden the way
 * FloatingEntry shows the floating menu: it is inflated and attached on the first show() in an
 * activity, and later calls with that activity only make it visible again. A show() with another
 * activity takes it off the earlier activity's window and attaches it anew on the new one.
 */
object VideoFloatingEntry {
    lateinit var view: View

    fun hide() {
        if (this::view.isInitialized) {
            view.visibility = View.GONE
        }
    }

    fun show(activity: Activity) {
        if (!this::view.isInitialized || view.context !== activity) {
            if (this::view.isInitialized) {
                (view.parent as? ViewGroup)?.removeView(view)
            }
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
