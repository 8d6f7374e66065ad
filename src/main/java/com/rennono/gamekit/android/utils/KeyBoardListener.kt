/*
 * Shrinks an activity's content view while the soft keyboard covers part of the window, and
 * restores it when the keyboard goes away. Each global layout pass compares the visible window
 * height with the root view height. init must run once the content frame already has a child.
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class KeyBoardListener {
    private lateinit var mChildOfContent: View
    /**
     * Starts at 0, so the first layout pass always runs the resize logic.
     */
    private var usableHeightPrevious = 0
    private var frameLayoutParams: FrameLayout.LayoutParams? = null

    fun init(activity: Activity) {
        val content =
            activity.findViewById<FrameLayout>(android.R.id.content)
        mChildOfContent = content.getChildAt(0)
        mChildOfContent.viewTreeObserver
            .addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = mChildOfContent.rootView.height
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            // Over a quarter of the root height hidden counts as the keyboard being shown. With a
            // root of 2000 and a visible height of 1200, the difference of 800 exceeds 500, so the
            // height becomes 1200. With a visible height of 1900, the difference of 100 restores
            // the full 2000.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard probably just became visible
                frameLayoutParams!!.height = usableHeightSansKeyboard - heightDifference
            } else {
                // keyboard probably just became hidden
                frameLayoutParams!!.height = usableHeightSansKeyboard
            }
            // usableHeightPrevious is updated after the relayout, so later passes at the same
            // height do nothing.
            mChildOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(r)
        // The visible frame leaves out the area covered by the keyboard and the system bars.
        return r.bottom - r.top
    }
}
