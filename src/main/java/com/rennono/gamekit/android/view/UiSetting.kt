/*
 * Text view that colors itself from the remote game theme during construction. initUI returns
 * without change when GameKitBridge.remoteConfig is null. Otherwise it applies the headline light
 * text color only when uiText equals headline or head_title, and both cases use that same color.
 */
package com.rennono.gamekit.android.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.rennono.gamekit.android.utils.GameKitBridge

class UiSetting: AppCompatTextView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initUI()
    }
    /**
     * Compared in initUI; nothing in this class assigns it another value.
     */
    private var uiText = ""
    private fun initUI() {
        val remoteConfig = GameKitBridge.remoteConfig ?: return
        if (uiText == "headline") {
            setTextColor(Color.parseColor(remoteConfig.gameTheme.headline.textColor.light))
        }
        if (uiText == "head_title") {
            setTextColor(Color.parseColor(remoteConfig.gameTheme.headline.textColor.light))
        }

    }

}
