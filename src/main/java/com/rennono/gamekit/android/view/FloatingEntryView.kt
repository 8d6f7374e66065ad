package com.rennono.gamekit.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.oasis.sdk.R

/**
 * The floating button of the in-game menu. A tap opens the menu: the buttons handed to addButton
 * appear in the order they were added, over the background view, and every open callback runs.
 * A second tap closes it again.
 */
class FloatingEntryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val buttons = mutableListOf<View>()
    private val openCallbacks = mutableListOf<() -> Unit>()
    private var backgroundView: View? = null
    private var isOpen = false

    init {
        setImageResource(R.drawable.gamekit_float_icon)
        setOnClickListener { if (isOpen) close() else open() }
    }

    fun addButton(button: View) {
        buttons.add(button)
        button.visibility = if (isOpen) View.VISIBLE else View.GONE
    }

    fun registerOpenCallback(callback: () -> Unit) {
        openCallbacks.add(callback)
    }

    fun setBackgroundView(view: View) {
        backgroundView = view
        view.visibility = View.GONE
    }

    private fun open() {
        isOpen = true
        openCallbacks.forEach { it() }
        buttons.forEach {
            it.visibility = View.VISIBLE
            it.alpha = 0f
            FloatingEntryAnimation.alpha(it, 1f)
        }
        backgroundView?.let {
            it.visibility = View.VISIBLE
            // The background grows from the button's width to cover one button-wide slot per
            // button.
            FloatingEntryAnimation.scaleX(it, width, width * (buttons.size + 1), false, null)
        }
        FloatingEntryAnimation.rotation(this, 90f)
    }

    private fun close() {
        isOpen = false
        buttons.forEach { it.visibility = View.GONE }
        backgroundView?.visibility = View.GONE
        FloatingEntryAnimation.rotation(this, 0f)
    }
}
