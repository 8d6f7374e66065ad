/*
 * A Material text input layout whose end icon clears the field and is shown only while the field
 * holds text. The constructor finds the FrameLayout that wraps the library's end-icon view, keeps
 * it in endIconFrame and makes a click on it empty the edit text. When GameKitBridge has a remote
 * config, it also tints the icon with the theme's text-button light color. onFinishInflate then
 * attaches a text watcher that switches that same frame between VISIBLE and GONE.
 */
package com.ralsalio.gamekit.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.ralsalio.gamekit.android.utils.GameKitBridge

class ClearInputLayout : TextInputLayout {

    /**
     * Null when the end-icon view is missing or its parent is not a FrameLayout; every use is a
     * safe call, so clearing and hiding then do nothing.
     */
    private var endIconFrame: FrameLayout? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        com.google.android.material.R.attr.textInputStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        endIconFrame = findViewById<View>(com.google.android.material.R.id.text_input_end_icon)?.parent as? FrameLayout
        endIconFrame?.setOnClickListener {
            editText?.setText("")
        }

        val remoteConfig = GameKitBridge.remoteConfig
        if(remoteConfig!=null) {
            val states = arrayOf(
                intArrayOf(android.R.attr.selectableItemBackground),
                intArrayOf()
            )
            // Colors pair with states by index. The empty state set matches any state, so the
            // theme color is the fallback when the first set does not match. Color.parseColor
            // throws IllegalArgumentException if the configured string cannot be parsed.
            val colors = intArrayOf(
                Color.TRANSPARENT,
                Color.parseColor(remoteConfig.gameTheme.textButton.textColor.light)
            )
            setEndIconTintList(ColorStateList(states, colors))
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children declared in XML are added after the constructor runs, so editText is available
        // here and not earlier.
        editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null or empty text hides the frame. For example, typing "a" shows the clear
                // icon, and deleting it hides the icon again.
                if (s != null && s.isNotEmpty()) {
                    endIconFrame?.visibility = View.VISIBLE
                } else {
                    endIconFrame?.visibility = View.GONE
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
