/*
 * Adds a clear button to a Material text field: tapping the end-icon frame empties the text, and a
 * text watcher shows that frame only while the field has text. The end-icon tint comes from the
 * remote game theme when a remote config is present.
 */
package com.rennono.gamekit.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.R
import com.google.android.material.textfield.TextInputLayout
import com.rennono.gamekit.android.utils.GameKitBridge

class ClearInputLayout @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

  private var endIconFrame: FrameLayout? = null

  init {
    // The frame is reached through the parent of the end-icon view; if that parent is missing or
    // not a FrameLayout, the field stays null and both the click handler and the visibility
    // toggling do nothing.
    endIconFrame = findViewById<View>(R.id.text_input_end_icon)?.parent as? FrameLayout
    endIconFrame?.setOnClickListener {
      editText?.setText("")
    }

    GameKitBridge.remoteConfig?.let {
      // A ColorStateList uses the first state set that matches, and the empty set matches
      // everything, so the theme color is the fallback. Color.parseColor throws
      // IllegalArgumentException if the configured string cannot be parsed.
      val colorStates = arrayOf(intArrayOf(android.R.attr.selectableItemBackground), intArrayOf())
      val colors = intArrayOf(
        Color.TRANSPARENT,
        Color.parseColor(it.gameTheme.textButton.textColor.light)
      )
      setEndIconTintList(ColorStateList(colorStates, colors))
    }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    // The watcher is attached here rather than in init because editText exists only after the
    // child views from the layout have been added.
    editText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      // Null and empty text both hide the frame, so it shows only for text with at least one
      // character.
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null) {
          endIconFrame?.visibility = View.GONE
        } else if (s.isNotEmpty()) {
          endIconFrame?.visibility = View.VISIBLE
        } else {
          endIconFrame?.visibility = View.GONE
        }
      }

      override fun afterTextChanged(s: Editable?) {

      }
    })
  }
}
