/*
 * Animation helpers for the floating entry views, each running for 500 ms with an
 * accelerate-decelerate interpolator. moveByX, rotation and alpha use ViewCompat property
 * animators, while scaleX drives the layout width with a ValueAnimator. Each helper turns off
 * clickability while animating and restores it at the end. rotation, alpha and scaleX also toggle
 * enabled, and moveByX and scaleX run an optional callback once the view is restored.
 */
package com.rennono.gamekit.android.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.ViewCompat

class FloatingEntryAnimation {

    companion object {

        fun moveByX(
            view: View,
            x: Float,
            onAnimationEnd: (() -> Unit)?
        ) {
            // translationXBy adds to the current translation, so repeated calls accumulate.
            // withEndAction runs only when the animation ends normally, not when it is canceled.
            ViewCompat.animate(view)
                .translationXBy(x)
                .setDuration(500)
                .withEndAction {
                    view.isClickable = true
                    onAnimationEnd?.invoke()
                }
                .withStartAction {
                    view.isClickable = false
                }
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }

        /**
         * The target angle is absolute, so a second call with the same degrees does not rotate
         * further.
         */
        fun rotation(view: View, degrees: Float) {
            ViewCompat.animate(view)
                .rotation(degrees)
                .setDuration(500)
                .withStartAction {
                    view.isEnabled = false
                    view.isClickable = false
                }
                .withEndAction {
                    view.isEnabled = true
                    view.isClickable = true
                }
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }

        /**
         * The alpha target is absolute, not relative to the current value.
         */
        fun alpha(view: View, alpha: Float) {
            ViewCompat.animate(view)
                .alpha(alpha)
                .setDuration(500)
                .withStartAction {
                    view.isEnabled = false
                    view.isClickable = false
                }
                .withEndAction {
                    view.isEnabled = true
                    view.isClickable = true
                }
                .setInterpolator(AccelerateDecelerateInterpolator())
                .start()
        }

        fun scaleX(
            view: View,
            fromX: Int,
            toX: Int,
            isMove: Boolean,
            onAnimationEnd: (() -> Unit)?
        ) {
            // oldX holds the last width applied, so each frame shifts translationX by just the
            // change since the previous frame.
            var oldX = fromX
            val scaleAnim = ValueAnimator.ofInt(fromX, toX)
            scaleAnim.interpolator = AccelerateDecelerateInterpolator()
            scaleAnim.addUpdateListener {
                // Reassigning layoutParams makes the view lay out again with this frame's width.
                view.layoutParams =
                    view.layoutParams.apply { width = it.animatedValue as Int }
                if (isMove) {
                    // The translation moves opposite to the width change. For example, a width
                    // going from 100 to 160 changes translationX by −60 in total, and going from
                    // 160 back to 100 changes it by +60.
                    view.translationX -= (it.animatedValue as Int) - oldX
                    oldX = it.animatedValue as Int
                }
            }
            scaleAnim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    view.isEnabled = false
                    view.isClickable = false
                }

                // Animator also calls this after onAnimationCancel, so a canceled animation still
                // re-enables the view and invokes the callback.
                override fun onAnimationEnd(animation: Animator?) {
                    view.isEnabled = true
                    view.isClickable = true
                    onAnimationEnd?.invoke()
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationRepeat(animation: Animator?) {}
            })
            scaleAnim.duration = 500
            scaleAnim.start()
        }
    }
}
