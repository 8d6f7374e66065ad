/*
 * Declares the show, dismiss and widget-placement controls, plus show and dismiss callbacks, that
 * an overlay implementation provides.
 */
package com.rennono.gamekit.utils

interface PlugInterface {
    fun show(isShowWidgetWhenUnloadSdk: Boolean)
    fun dismiss()
    fun showWidget()
    fun dismissWidget()
    fun onShow(callback: () -> Unit)
    fun onDismiss(callback: () -> Unit)
    fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int)
}
