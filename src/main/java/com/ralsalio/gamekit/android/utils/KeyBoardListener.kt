/*
 * init attaches a global layout listener to the first child of the content frame. On each layout
 * pass it compares the visible window height with the last one seen and, when it changed, sets the
 * child's height and requests a new layout.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Resizes the activity's content view when the soft keyboard is shown or hidden.
 */
class KeyBoardListener {

    private var mChildOfContent: View? = null

    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private var usableHeightPrevious = 0
    private var frameLayoutParams: FrameLayout.LayoutParams? = null

    fun init(activity: Activity) {
        val content = activity.findViewById<View>(android.R.id.content) as FrameLayout
        mChildOfContent = content.getChildAt(0)
        // resize whenever the layout changes
        mChildOfContent?.viewTreeObserver?.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
        frameLayoutParams = mChildOfContent?.layoutParams as FrameLayout.LayoutParams
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {

            val rootViewHeight = mChildOfContent?.rootView?.height ?: 0

            val heightDifference = rootViewHeight - usableHeightNow
            // With a root of 2000 and a visible height of 1200, the difference of 800 exceeds 500,
            // so the height becomes 1200. With a visible height of 1900, the difference of 100
            // does not, so it becomes 2000.
            if (heightDifference > (rootViewHeight / 4)) {
                // keyboard probably just became visible
                frameLayoutParams?.height = rootViewHeight - heightDifference
            } else {
                // keyboard probably just became hidden
                frameLayoutParams?.height = rootViewHeight
            }
            mChildOfContent?.requestLayout()
            // Recording the height means the layout requested above sees no change and stops
            // there.
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent?.getWindowVisibleDisplayFrame(r)
        // The visible display frame excludes what the keyboard covers, so its height shrinks while
        // the keyboard is open.
        return r.bottom - r.top
    }
}
