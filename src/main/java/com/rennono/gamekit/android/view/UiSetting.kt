package com.rennono.gamekit.android.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.rennono.gamekit.android.utils.GameKitBridge

class UiSetting: AppCompatTextView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, atr: AttributeSet?): this(context, atr, 0)
    constructor(context: Context, atr: AttributeSet?, d: Int) : super(context, atr, d) {
        initUI()
    }
    /**
     * The text style this view takes from the remote theme, named by its android:tag in the layout
     * ("headline" or "head_title"); any other tag keeps the layout's text color.
     */
    private var uiText = ""
    private fun initUI() {
        uiText = tag as? String ?: ""
        // Without a remote config the view keeps its default text color.
        val remoteConfig = GameKitBridge.remoteConfig ?: return
        // Both branches apply the light headline text color.
        if (uiText == "headline") {
            setTextColor(Color.parseColor(remoteConfig.gameTheme.headline.textColor.light))
        }
        if (uiText == "head_title") {
            setTextColor(Color.parseColor(remoteConfig.gameTheme.headline.textColor.light))
        }

    }

}
