package com.rennono.gamekit.android.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing for a horizontal carousel with a snap helper: the first and the last item get half the
 * free width on their outer side, so every item, the ends included, can snap to the centre.
 */
class GalleryItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        if (view.measuredWidth == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }
        val edge = ((parent.width - view.measuredWidth) / 2).coerceAtLeast(0)
        outRect.left = if (position == 0) edge else 0
        outRect.right = if (position == count - 1) edge else 0
    }
}
