/*
 * Stand-in for the optional community module com.rennono.gamekit.support.PlugUtil, which wraps a
 * community SDK that is not available. android/utils/PlugUtil reaches its companion by
 * reflection. A community with nothing to show: init keeps the activity, show and dismiss only
 * track the state, log and run the show/dismiss callbacks; the widget is never drawn.
 */
package com.rennono.gamekit.support

import android.app.Activity
import android.util.Log
import java.lang.ref.WeakReference

class PlugUtil {
    companion object {
        private const val TAG = "PlugUtil"
        private var activity: WeakReference<Activity>? = null
        private var showCallback: (() -> Unit)? = null
        private var dismissCallback: (() -> Unit)? = null
        var isShowing = false
            private set
        var isWidgetShowing = false
            private set

        fun init(activity: Activity) {
            this.activity = WeakReference(activity)
            Log.i(TAG, "init")
        }

        fun show(isShowWidgetWhenUnloadSdk: Boolean) {
            if (activity?.get() == null) {
                Log.w(TAG, "show before init")
                return
            }
            isShowing = true
            isWidgetShowing = false
            Log.i(TAG, "show, widget when closed: $isShowWidgetWhenUnloadSdk")
            showCallback?.invoke()
        }

        fun dismiss() {
            if (!isShowing) {
                return
            }
            isShowing = false
            Log.i(TAG, "dismiss")
            dismissCallback?.invoke()
        }

        fun showWidget() {
            isWidgetShowing = true
        }

        fun dismissWidget() {
            isWidgetShowing = false
        }

        fun onShow(callback: () -> Unit) {
            showCallback = callback
        }

        fun onDismiss(callback: () -> Unit) {
            dismissCallback = callback
        }

        fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int) {
            Log.i(TAG, "widget at ${if (isLeft) "left" else "right"}, $heightPercentage%")
        }
    }
}
