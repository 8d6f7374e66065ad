package com.rennono.gamekit.android.utils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.rennono.gamekit.entities.Theme
import com.rennono.gamekit.entities.ThemeColor

/**
 * Applies the remote game theme to a view tree. Without a remote config the views keep the
 * colours of their layout.
 */
object ThemeUtil {
    fun refreshAllView(view: View) {
        val theme = GameKitBridge.remoteConfig?.gameTheme ?: return
        apply(view, theme.textButton.textColor)
    }

    private fun apply(view: View, buttonTextColor: ThemeColor) {
        if (view is Button) {
            parse(buttonTextColor)?.let { view.setTextColor(it) }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                apply(view.getChildAt(i), buttonTextColor)
            }
        }
    }

    /** The colour for the theme's appearance; a malformed colour string leaves the view as it is. */
    private fun parse(color: ThemeColor): Int? = try {
        Color.parseColor(if (color.appearance == Theme.LIGHT) color.light else color.dark)
    } catch (e: IllegalArgumentException) {
        null
    }
}
